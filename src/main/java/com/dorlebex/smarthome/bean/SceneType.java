package com.dorlebex.smarthome.bean;

/**
 * 情景模式类型
 */
public class SceneType {
    /**
     * Codes start at 1, but SceneInfoItem defaults its type to 0, which matches none.
     */
    public static final int home_in = 1; //回家
    public static final int home_out = 2; //离家
    public static final int timedTask = 3; //定时任务
    public static final int visiter = 4; //访客
    public static final int rest = 5; //休息
    public static final int study = 6; //学习
}
