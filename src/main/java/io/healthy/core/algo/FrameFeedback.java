package io.healthy.core.algo;

import androidx.annotation.StringRes;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum FrameFeedback {
	FAIL(2131886317, 2131886316),
	FEW(2131886319, 2131886318),
	CLOSE(2131886323, 2131886322),
	FAR(2131886327, 2131886326),
	BLURRY(2131886315, 2131886314),
	ANGLE(2131886310, 2131886309),
	BRIGHT(2131886321, 2131886320),
	DARK(2131886325, 2131886324),
	;
	
	public static final Companion Companion = new Companion(null);
	
	@StringRes
	public final int titleResId;
	@StringRes
	public final int messageResId;
	
	/**
	 * Each constant holds a title string resource first, then a message string resource.
	 */
	FrameFeedback(@StringRes int titleResId, @StringRes int messageResId) {
		this.titleResId = titleResId;
		this.messageResId = messageResId;
	}
	
	public static FrameFeedback fromCode(int code) {
		return Companion.fromCode(code);
	}
	
	public static final class Companion {
		public Companion(DefaultConstructorMarker marker) {
		}
		
		/**
		 * Maps a scan status code to feedback. -1 is FAIL, and both 0 and every unlisted code give
		 * DARK, so a new code never throws.
		 */
		public final FrameFeedback fromCode(int code) {
			switch (code) {
				case -1:
					return FAIL;
				case 0:
					return DARK;
				case 1:
					return FEW;
				case 2:
					return FAR;
				case 3:
					return BRIGHT;
				case 4:
					return BLURRY;
				case 5:
					return ANGLE;
				case 6:
					return CLOSE;
				default:
					return DARK;
			}
		}
	}
}
