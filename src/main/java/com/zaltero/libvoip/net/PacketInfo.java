package com.zaltero.libvoip.net;

// SHELL: compile-only; the audio issue fills it.
public class PacketInfo {
}
