package com.zaltero.libvoip.connection;

// SHELL: compile-only; the audio issue fills it.
public class AudioFrame {
}
