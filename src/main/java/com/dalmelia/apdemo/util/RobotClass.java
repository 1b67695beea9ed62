/*
 * Checks over RobotEnum's frame type codes: lookup, membership, and whether a type is C0's code 8.
 */
package com.dalmelia.apdemo.util;

import com.dalmelia.apdemo.enums.RobotEnum;

public class RobotClass {

    public static RobotEnum getSendRobotType(int type) {
        return RobotEnum.getRobotType(type);
    }

    public static boolean isBranDRobot(int type) {
        // True for any listed code, e.g. 53 (M1_1); 9 gives false.
        return RobotEnum.getRobotType(type) != null;
    }

    /** C系列 BrainD */
    public static boolean isCBranDRobot(int type) {
        return type == RobotEnum.C0.getValue();
    }
}
