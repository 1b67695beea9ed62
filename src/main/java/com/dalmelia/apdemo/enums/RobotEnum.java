package com.dalmelia.apdemo.enums;

/**
 * BrainD robot types (the type byte of their frames) and their series names.
 */
public enum RobotEnum {
    C0(8, "C0"),
    M0(52, "M0"),
    M1_1(53, "M1_1"),
    M2_1(54, "M2_1"),
    S0(12, "S0"),
    S1(76, "S1"),
    S2(77, "S2");

    private final int value;
    private final String name;

    RobotEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** null when the type is none of these */
    public static RobotEnum getRobotType(int type) {
        for (RobotEnum robot : values()) {
            if (robot.value == type) {
                return robot;
            }
        }
        return null;
    }
}
