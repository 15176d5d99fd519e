package com.telvotec.x3dgame.lib;

/**
 * Named by a field of SoundRecorderHelper, which never uses it; holds no members.
 */
public class HighQualityAudioRecorder {
}
