package io.rong.push.pushconfig;

/**
 * Settings handed to a push channel's register call.
 */
public class PushConfig {
}
