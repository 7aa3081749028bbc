/*
 * Int codes for scene timers: 1 weekly, 2 periodic.
 */
package com.dorlebex.smarthome.bean;

/**
 * 情景模式定时类型
 */
public class SceneTimerType {
    public static final int home_week = 1; //每周的某天某时定时任务
    public static final int hour_count = 2; //周期定时任务
}
