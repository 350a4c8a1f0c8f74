/*
 * Lists the timecode command codes; each value becomes the command byte that
 * encodeTimecodeFloatCmd or encodeTimecodeIntegerCmd writes into an 8-byte message.
 */
package com.veltanix.sdk.product.essential.parsers

/**
 * Only the low byte of value is sent, so codes must stay within 0..255.
 */
enum class TimecodeCmd(val value: Int) {
    NO_CMD(0),
    SET_BASE_FREQ(1),
    SET_BASE_VINYL_SPEED(2),
    SET_USE_GAIN_SPEED_CORRECTION(3),
    SET_USE_PITCH_ANGLE_CORRECTION(4),
    SET_PITCH_ANGLE_CORRECTION_MAX_SMOOTHNESS(5),
    SET_PITCH_ANGLE_CORRECTION_MIN_SMOOTHNESS(6),
    SET_PITCH_ANGLE_CORRECTION_MAX_SPEED(7),
    SET_PITCH_ANGLE_ANGLE_DIFF_SMOOTHNESS(8),
    AUTO_GENERATE_SIGNAL(9),
    SET_USE_FREQ_COMP(10),
    SET_MUTE_STATE(11),
    SET_OUTPUT_GAIN(12),
    SET_MIN_SPEED_THRESHOLD(13),
    SET_FREQ_COMP_A(14),
    SET_FREQ_COMP_B(15),
    SET_NOISEMAP_KIND(16),
}
