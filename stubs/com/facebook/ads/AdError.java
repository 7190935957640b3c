// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which can't be had here.
// AdError is only a type in the listener signatures; the stand-in ads never fail to load.
package com.facebook.ads;

public class AdError {
}
