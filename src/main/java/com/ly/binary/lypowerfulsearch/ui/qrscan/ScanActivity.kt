/*
 * Subclasses the embedded ZXing CaptureActivity with no overrides, serving as the scan screen.
 */
package com.ly.binary.lypowerfulsearch.ui.qrscan

import com.journeyapps.barcodescanner.CaptureActivity

class ScanActivity: CaptureActivity() {  }
