package com.dtf.face.config;

/** Camera settings for this device. */
public class DeviceSetting {
}
