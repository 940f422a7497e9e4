/*
 * Unit tests for AddressParser: one case checks validity reporting, the other runs a series of
 * inputs through parse and compares the resulting first name, last name and email with a
 * ParsedAddress built by hand from the same input. Each case in the long test builds its expected
 * object first and then a fresh parser, so no parser state carries from one case to the next. The
 * cases share only four local variables, which are overwritten each time.
 */
package com.velronia.commons.util.address;

import junit.framework.TestCase;
import unnamed.StringDecoder;

/**
 * JUnit 3 style: methods whose names start with test are found and run by reflection, with setUp
 * called before each one and tearDown after it.
 */
public class ParseTest extends TestCase {

  /**
   * Adds nothing beyond the superclass hook; any per-test fixture placed here would be rebuilt
   * before every test method.
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }

  /**
   * Only delegates to the superclass; nothing needs releasing because each test builds its own
   * objects.
   */
  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  /**
   * isValid is called with no prior call to parse, so the answer must be available from the
   * constructed parser alone.
   */
  public void testEmptyInputIsValid() {
    AddressParser ap = new AddressParser("");
    assertTrue(ap.isValid());
  }
  
  /**
   * All cases run inside one method, so the first failing assertion ends it and the later inputs
   * go unchecked in that run.
   */
  public void testParseMatchesResult() {
    String address; ParsedAddress pa; AddressParser ap; ParsedAddress paResult;
    
    // Input strings here pass through StringDecoder before use, and the same decoded value goes
    // both to the expected object and to the parser, so both sides see identical text.
    address = StringDecoder.decode("");
    // The first argument is the raw input; the remaining three are the expected parts, some given
    // as literals and some decoded.
    pa = new ParsedAddress(address, "", "", "");
    ap = new AddressParser(address);
    // parse returns a separate ParsedAddress whose fields are compared one at a time, so no equals
    // method on ParsedAddress is relied on.
    paResult = ap.parse();
    // Only firstName, lastName and email are asserted; whatever the expected object keeps from its
    // first argument is never compared, so a parser that altered that value would still pass.
    assertEquals(pa.firstName, paResult.firstName);
    assertEquals(pa.lastName, paResult.lastName);
    assertEquals(pa.email, paResult.email);

    address = StringDecoder.decode("");
    pa = new ParsedAddress(address, StringDecoder.decode(""),"", StringDecoder.decode(""));
    ap = new AddressParser(address);
    paResult = ap.parse();
    assertEquals(pa.firstName, paResult.firstName);
    assertEquals(pa.lastName, paResult.lastName);
    assertEquals(pa.email, paResult.email);

    address = StringDecoder.decode("");
    pa = new ParsedAddress(address, "", StringDecoder.decode(""), StringDecoder.decode(""));
    ap = new AddressParser(address);
    paResult = ap.parse();
    assertEquals(pa.firstName, paResult.firstName);
    assertEquals(pa.lastName, paResult.lastName);
    assertEquals(pa.email, paResult.email);

    // Here the input is a plain literal rather than decoded, so the parser receives it exactly as
    // written in the source.
    address = "";
    pa = new ParsedAddress(address, "", "", "");
    ap = new AddressParser(address);
    paResult = ap.parse();
    assertEquals(pa.firstName, paResult.firstName);
    assertEquals(pa.lastName, paResult.lastName);
    assertEquals(pa.email, paResult.email);

    address = StringDecoder.decode("");
    pa = new ParsedAddress(address, "", StringDecoder.decode(""), "");
    ap = new AddressParser(address);
    paResult = ap.parse();
    assertEquals(pa.firstName, paResult.firstName);
    assertEquals(pa.lastName, paResult.lastName);
    assertEquals(pa.email, paResult.email);

    address = StringDecoder.decode("");
    pa = new ParsedAddress(address, "", StringDecoder.decode(""), StringDecoder.decode(""));
    ap = new AddressParser(address);
    paResult = ap.parse();
    assertEquals(pa.firstName, paResult.firstName);
    assertEquals(pa.lastName, paResult.lastName);
    assertEquals(pa.email, paResult.email);

    address = StringDecoder.decode("");
    pa = new ParsedAddress(address, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
    ap = new AddressParser(address);
    paResult = ap.parse();
    assertEquals(pa.firstName, paResult.firstName);
    assertEquals(pa.lastName, paResult.lastName);
    assertEquals(pa.email, paResult.email);

    address = StringDecoder.decode("");
    pa = new ParsedAddress(address, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
    ap = new AddressParser(address);
    paResult = ap.parse();
    assertEquals(pa.firstName, paResult.firstName);
    assertEquals(pa.lastName, paResult.lastName);
    assertEquals(pa.email, paResult.email);

    address = StringDecoder.decode("");
    pa = new ParsedAddress(address, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
    ap = new AddressParser(address);
    paResult = ap.parse();
    assertEquals(pa.firstName, paResult.firstName);
    assertEquals(pa.lastName, paResult.lastName);
    assertEquals(pa.email, paResult.email);

    address = StringDecoder.decode("");
    pa = new ParsedAddress(address, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
    ap = new AddressParser(address);
    paResult = ap.parse();
    assertEquals(pa.firstName, paResult.firstName);
    assertEquals(pa.lastName, paResult.lastName);
    assertEquals(pa.email, paResult.email);

    address = StringDecoder.decode("");
    pa = new ParsedAddress(address, StringDecoder.decode(""), "", StringDecoder.decode(""));
    ap = new AddressParser(address);
    paResult = ap.parse();
    assertEquals(pa.firstName, paResult.firstName);
    assertEquals(pa.lastName, paResult.lastName);
    assertEquals(pa.email, paResult.email);

    address = StringDecoder.decode("");
    pa = new ParsedAddress(address, StringDecoder.decode(""), "", StringDecoder.decode(""));
    ap = new AddressParser(address);
    paResult = ap.parse();
    assertEquals(pa.firstName, paResult.firstName);
    assertEquals(pa.lastName, paResult.lastName);
    assertEquals(pa.email, paResult.email);

    address = StringDecoder.decode("");
    pa = new ParsedAddress(address, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
    ap = new AddressParser(address);
    paResult = ap.parse();
    assertEquals(pa.firstName, paResult.firstName);
    assertEquals(pa.lastName, paResult.lastName);
    assertEquals(pa.email, paResult.email);

    // Same literal-input pattern, with two expected parts decoded and the third given as a
    // literal.
    address = "";
    pa = new ParsedAddress(address, StringDecoder.decode(""), StringDecoder.decode(""), "");
    ap = new AddressParser(address);
    paResult = ap.parse();
    assertEquals(pa.firstName, paResult.firstName);
    assertEquals(pa.lastName, paResult.lastName);
    assertEquals(pa.email, paResult.email);

    address = StringDecoder.decode("");
    pa = new ParsedAddress(address, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
    ap = new AddressParser(address);
    paResult = ap.parse();
    assertEquals(pa.firstName, paResult.firstName);
    assertEquals(pa.lastName, paResult.lastName);
    assertEquals(pa.email, paResult.email);

    address = StringDecoder.decode("");
    pa = new ParsedAddress(address, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
    ap = new AddressParser(address);
    paResult = ap.parse();
    assertEquals(pa.firstName, paResult.firstName);
    assertEquals(pa.lastName, paResult.lastName);
    assertEquals(pa.email, paResult.email);

    // Final case; the test passes only when every assertion in every case holds, and it returns
    // nothing on success.
    address = StringDecoder.decode("");
    pa = new ParsedAddress(address, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
    ap = new AddressParser(address);
    paResult = ap.parse();
    assertEquals(pa.firstName, paResult.firstName);
    assertEquals(pa.lastName, paResult.lastName);
    assertEquals(pa.email, paResult.email);

  }

}
