package colordata

/** The colour a ColorPickerView reports: its int value, hex code and ARGB components. */
typealias ColorData = com.skydoves.colorpickerview.ColorEnvelope
