package com.dtf.face.api;

/** Marks a custom scan fragment that can run with a custom config. */
public interface IDTWish {
}
