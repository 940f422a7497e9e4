package com.velronia.syncrify.client;

/**
 * Holds a processed count, a total and an active flag.
 */
public class ProgressState {
    int processed = 0; int total = 0; boolean active = true;

    ProgressState() {}
}
