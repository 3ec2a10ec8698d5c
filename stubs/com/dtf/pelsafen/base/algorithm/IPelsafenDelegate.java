// Stand-in for the face algorithm's IPelsafenDelegate, which the loading screen checks is present.
package com.dtf.pelsafen.base.algorithm;

public interface IPelsafenDelegate {
}
