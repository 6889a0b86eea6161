package io.healthy.dip

/**
 * The application the manifest starts.
 */
class DipApplication : BaseDipApplication()
