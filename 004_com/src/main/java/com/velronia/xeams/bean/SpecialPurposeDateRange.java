package com.velronia.xeams.bean;

/**
 * A date range that overrides the usual one of a report (written from its caller: ResourceBean's 24-hour summary
 * declares one and, with no override given, leaves it empty; no caller reads its dates yet).
 */
public class SpecialPurposeDateRange {
}
