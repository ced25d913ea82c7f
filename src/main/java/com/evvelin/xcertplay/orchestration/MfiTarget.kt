package com.evvelin.xcertplay.orchestration

/** Which MFi authentication coprocessor signs the phone's challenges. */
enum class MfiTarget(val label: String) {
    AUTO("Automatic"),
    COPROCESSOR_3_0("MFi 3.0"),
    COPROCESSOR_2_0C("MFi 2.0C"),
}
