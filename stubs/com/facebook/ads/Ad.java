// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which can't be had here.
// Ad is the common type of the placeholder ads passed to the listeners.
package com.facebook.ads;

public interface Ad {
}
