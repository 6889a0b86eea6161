/*
 * Pairs each kind of capture feedback with a title string resource and a message string resource.
 * `fromCode` maps an integer code to one of these kinds through the companion.
 */
package io.healthy.core.algo;

import androidx.annotation.StringRes;

import io.healthy.dip.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum FrameFeedback {
	FAIL(R.string.feedback_fail_title, R.string.feedback_fail_message),
	FEW(R.string.feedback_few_title, R.string.feedback_few_message),
	CLOSE(R.string.feedback_too_close_title, R.string.feedback_too_close_message),
	FAR(R.string.feedback_too_far_title, R.string.feedback_too_far_message),
	BLURRY(R.string.feedback_blurry_title, R.string.feedback_blurry_message),
	ANGLE(R.string.feedback_angle_title, R.string.feedback_angle_message),
	BRIGHT(R.string.feedback_too_bright_title, R.string.feedback_too_bright_message),
	DARK(R.string.feedback_too_dark_title, R.string.feedback_too_dark_message),
	;
	
	/**
	 * A static `fromCode` delegates to this instance.
	 */
	public static final Companion Companion = new Companion(null);
	
	@StringRes
	public final int titleResId;
	@StringRes
	public final int messageResId;
	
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
		 * Codes -1 to 6 each select one kind. Code 0 and any code outside that range give DARK, so
		 * 0 and 7 both return DARK.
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
