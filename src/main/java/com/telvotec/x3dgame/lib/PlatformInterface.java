package com.telvotec.x3dgame.lib;

/**
 * A platform function that the game's scripts call by name through CallPlatformFunc.
 */
public interface PlatformInterface {
    String PlatformFunc(String params, String callbackName);
}
