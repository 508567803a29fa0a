package com.example.batterylibrary;

public final class R {
    private R() {}
}
