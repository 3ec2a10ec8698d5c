// Stand-in for the face algorithm's PelsafenLog, which the loading screen checks is present.
package com.dtf.pelsafen.base;

public class PelsafenLog {
}
