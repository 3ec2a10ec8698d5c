package com.dtf.face.network.model;

/** Text read from a document; a face-only scan leaves it null. */
public class OCRInfo {
}
