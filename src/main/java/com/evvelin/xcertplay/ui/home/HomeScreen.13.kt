package com.evvelin.xcertplay.ui.home
