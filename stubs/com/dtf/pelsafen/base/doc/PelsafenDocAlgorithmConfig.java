// Stand-in for the face algorithm's PelsafenDocAlgorithmConfig, which the loading screen checks is present.
package com.dtf.pelsafen.base.doc;

public class PelsafenDocAlgorithmConfig {
}
