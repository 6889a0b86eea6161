/*
 * A mutable holder with one public field, zero until something assigns it.
 */
package io.healthy.core.camera;

/**
 * What the scanner reports beside a scan's status: the id it gave the frame.
 */
public class ScannerOutput {
	public int currentFrameId;
}
