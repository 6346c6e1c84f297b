package com.brivador.durationpicker;

public final class R {
}
