// Stand-in for the face algorithm's FaceBlobManager, which the loading screen checks is present.
package com.dtf.pelsafen.base.face;

public class FaceBlobManager {
}
