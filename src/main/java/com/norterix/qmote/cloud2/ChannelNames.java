package com.norterix.qmote.cloud2;

import android.util.SparseArray;

/**
 * A sparse array mapping channel id to the cloud channel name.
 */
final class ChannelNames extends SparseArray<String> {
	/**
	 * append is cheapest with ascending keys, so keep new ids in order.
	 */
	ChannelNames() {
		append(16, "lifx");
		append(23, "hue");
		append(25, "nest");
	}
}
