package com.velronia.sradef.util;

/**
	Entry type of the host text table kept in the session by HostTextStore.
*/
final class Placeholder
{
}
