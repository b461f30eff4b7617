package com.mivorio.dev712412.app997895;

/**
 * Attribute arrays of the custom views, from res/values/attrs.xml.
 */
public final class Styleables {
	public static final class AspectRatioStyleable {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
