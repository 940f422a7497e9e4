package com.velronia.sradef.util;

/**
 * Holder for a host text parameter kept in the session.
 */
final class HostTextParamHolder {
}
