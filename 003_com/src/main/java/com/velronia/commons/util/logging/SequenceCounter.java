package com.velronia.commons.util.logging;

/**
 * The current value of one named Sequence.
 */
final class SequenceCounter {
	long value;
}
