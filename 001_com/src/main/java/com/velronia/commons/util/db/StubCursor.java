package com.velronia.commons.util.db;

import java.sql.Connection;

import unnamed.StringDecoder;

public class StubCursor extends DbCursor{

	@Override
	public void reset() throws Exception {
		throw new UnsupportedOperationException(StringDecoder.decode(""));
	}

	public StubCursor(Connection c) {
		super(c);
	}
	
	public StubCursor() {
		super();
	}

	@Override
	public boolean execute() throws Exception {
		throw new UnsupportedOperationException(StringDecoder.decode(""));
	}

	@Override
	public boolean next2() throws Exception {
		throw new UnsupportedOperationException(StringDecoder.decode(""));
	}

	@Override
	public void close() {
		throw new UnsupportedOperationException(StringDecoder.decode(""));
	}
}
