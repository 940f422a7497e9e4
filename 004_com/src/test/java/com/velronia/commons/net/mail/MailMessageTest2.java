/*
 * Exercises MailMessage2 in two ways: header editing on fixture files, and writeSmtpData, which
 * turns raw message bytes into SMTP DATA form. The header tests read a header value, write it back
 * with a prefix, and mostly print the result. The line-ending test feeds small byte arrays and
 * compares exact output. It checks three rules: every line ends in CRLF, a line starting with a
 * dot gets a second dot, and the data ends with a single dot line. The last part runs
 * writeSmtpData on a file.
 */
package com.velronia.commons.net.mail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class MailMessageTest2 extends TestCase {
    /**
     * Directory holding the fixture mails that both header tests open by name.
     */
    File dataDir = new File(StringDecoder.decode(""));

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    /**
     * Reads the first value of one header, writes it back with a prefix through updateHeaderBlock,
     * then applies a second update. Only non-null is asserted; the rest is printed.
     */
    public void testDecodedBody()
    {
        try
        {
            MailMessage2 mail = new MailMessage2(new File( dataDir, StringDecoder.decode("") ) );
            String head = mail.getHeaderBlock();

            String sub = MailMessage2.getFirstHeader( head, "" );

            String mod = mail.updateHeaderBlock( head, "", new StringBuilder(StringDecoder.decode("")).append( sub ).toString(), true);

            assertNotNull( mod );

            // Works on the block already changed by the first call, not on the file's original
            // header, so both edits show in the printed result.
            mod = mail.updateHeaderBlock(mod, StringDecoder.decode(""), StringDecoder.decode(""), true);

            System.out.println( mod );
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first;
            // both fail the test with the exception's message.
            fail( e.getMessage() );
        }
        catch (IOException e) {
            fail( e.getMessage() );
        }
    }

    /**
     * Unlike testDecodedBody, this edits the message object itself through setHeader and asserts
     * that the call reports success.
     */
    public void testSearchValue()
    {
        try
        {
            MailMessage2 mail = new MailMessage2(new File( dataDir, StringDecoder.decode("") ) );
            String sub = mail.getFirstHeader( mail.getHeaderBlock() , "" );

            boolean res;

            res = mail.setHeader( "", new StringBuilder(StringDecoder.decode("")).append( sub ).toString(), true );
            assertTrue( res );

            System.out.println( mail.getHeaderBlock() );
        }
        catch (IOException e) {
            fail( e.getMessage() );
        }
    }

    public void testLineEndings()
    {
        // Named ints for dot, CR and LF, cast to byte inside the arrays below.
        final int P = '.';
        final int N = '\r';
        final int C = '\n';

        byte input[] = new byte[]{
            (byte) 'a',
            (byte) 'b',
            (byte) 'c',
        };
        // Case 1: "abc" has no line ending, so a CRLF is added before the terminator ".CRLF",
        // turning 3 bytes into 8.
        byte expected[] = new byte[]{
            (byte) 'a',
            (byte) 'b',
            (byte) 'c',
            (byte) N,(byte) C,
            (byte) P, // end of data marker
            (byte) N,(byte) C,
        };

        MailMessage2 mail = new MailMessage2( input );
        ByteArrayOutputStream fout = new ByteArrayOutputStream();
        mail.writeSmtpData( fout );
        byte[] output = fout.toByteArray();

        // Lengths are compared first so that a mismatch reports the two sizes rather than just
        // false.
        assertEquals( expected.length, output.length );

        assertEquals( true, Arrays.equals( expected, output ) );

        byte input2[] = new byte[]{
                (byte) 'a',
                (byte) 'b',
                (byte) 'c',
                (byte) N,(byte) C,
                (byte) P,
                (byte) 'e',
                (byte) 'f',
                (byte) 'g',
                (byte) N,(byte) C,
        };
        // Case 2: ".efg" starts a line and becomes "..efg". The input already ends in CRLF, so
        // only ".CRLF" is appended, turning 11 bytes into 14.
        byte expected2[] = new byte[]{
            (byte) 'a',
            (byte) 'b',
            (byte) 'c',
            (byte) N,(byte) C,
            (byte) P, (byte) P, // In this case, it is escaped
            (byte) 'e',
            (byte) 'f',
            (byte) 'g',
            (byte) N,(byte) C,
            (byte) P, // ends with <CRLF>.<CRLF>

            (byte) N,(byte) C,
        };

        fout = new ByteArrayOutputStream();
        mail = new MailMessage2( input2 );
        mail.writeSmtpData( fout );
        assertEquals( true, Arrays.equals( expected2, fout.toByteArray() ) );

        byte input3[] = new byte[]{
            (byte) 'a',
            (byte) 'b',
            (byte) 'c',
            (byte) N,(byte) C, // line ends here

        };
        // Case 3: a trailing CRLF in the input is not doubled; the terminator follows it directly.
        byte expected3[] = new byte[]{
            (byte) 'a',
            (byte) 'b',
            (byte) 'c',
            (byte) N,(byte) C, // line ends here
            (byte) P,
            (byte) N,(byte) C,
        };

        fout = new ByteArrayOutputStream();
        mail = new MailMessage2( input3 );
        mail.writeSmtpData( fout );
        assertEquals( true, Arrays.equals( expected3, fout.toByteArray() ) );

        byte input4[] = new byte[]{
            (byte) 'a',
            (byte) 'b',
            (byte) 'c',
            (byte) N,(byte) C,
            (byte) P,
            (byte) N,(byte) C, // line ends here
        };
        // Case 4: a line holding only a dot would read as the end marker, so it is doubled to
        // ".."; the real marker follows.
        byte expected4[] = new byte[]{
            (byte) 'a',
            (byte) 'b',
            (byte) 'c',
            (byte) N,(byte) C,
            (byte) P, (byte) P, // escaped dot
            (byte) N,(byte) C, // line ends here
            (byte) P, // and this represents the marker that the data is over
            (byte) N,(byte) C,
        };

        fout = new ByteArrayOutputStream();
        mail = new MailMessage2( input4 );
        mail.writeSmtpData( fout );
        assertEquals( true, Arrays.equals( expected4, fout.toByteArray() ) );

        byte input5[] = new byte[]{
            (byte) 'a',
            (byte) 'b',
            (byte) 'c',
            (byte) N,(byte) C,
            (byte) P,
            (byte) N,(byte) C,
            (byte) 'x',
            (byte) 'y',
            (byte) 'z',
        };
        // Case 5: the dot-only line in the middle is doubled, and the final "xyz" line, which has
        // no ending, gets CRLF before the marker.
        byte expected5[] = new byte[]{
            (byte) 'a',
            (byte) 'b',
            (byte) 'c',
            (byte) N,(byte) C,
            (byte) P, (byte) P, // escaped dot
            (byte) N,(byte) C, // line ends here
            (byte) 'x',
            (byte) 'y',
            (byte) 'z',
            (byte) N,(byte) C,
            (byte) P, // and this represents the marker that the data is over
            (byte) N,(byte) C,
        };

        fout = new ByteArrayOutputStream();
        mail = new MailMessage2( input5 );
        mail.writeSmtpData( fout );
        assertEquals( true, Arrays.equals( expected5, fout.toByteArray() ) );

        byte input6[] = new byte[]{
            (byte) 'a',
            (byte) 'b',
            (byte) 'c',
            (byte) P,
            (byte) 'x',
            (byte) N,(byte) C,
            (byte) 'x',
            (byte) 'y',
            (byte) 'z',
        };
        // Case 6: a dot inside a line ("abc.x") is left alone; only a dot at the start of a line
        // is escaped.
        byte expected6[] = new byte[]{
            (byte) 'a',
            (byte) 'b',
            (byte) 'c',
            (byte) P,
            (byte) 'x',
            (byte) N,(byte) C,
            (byte) 'x',
            (byte) 'y',
            (byte) 'z',
            (byte) N,(byte) C,
            (byte) P, // and this represents the marker that the data is over
            (byte) N,(byte) C,
        };

        fout = new ByteArrayOutputStream();
        mail = new MailMessage2( input6 );
        mail.writeSmtpData( fout );
        assertEquals( true, Arrays.equals( expected6, fout.toByteArray() ) );

        byte input7[] = new byte[]{
            (byte) 'a',
            (byte) 'b',
            (byte) 'c',
            (byte) N,(byte) C,
            (byte) P,
            (byte) N,(byte) C,
            (byte) 'x',
            (byte) 'y',
            (byte) 'z',
        };
        // Case 7 repeats case 5's input and expected bytes.
        byte expected7[] = new byte[]{
            (byte) 'a',
            (byte) 'b',
            (byte) 'c',
            (byte) N,(byte) C,
            (byte) P, (byte) P, // escaped dot
            (byte) N,(byte) C, // line ends here
            (byte) 'x',
            (byte) 'y',
            (byte) 'z',
            (byte) N,(byte) C,
            (byte) P, // and this represents the marker that the data is over
            (byte) N,(byte) C,
        };

        fout = new ByteArrayOutputStream();
        mail = new MailMessage2( input7 );
        mail.writeSmtpData( fout );
        assertEquals( true, Arrays.equals( expected7, fout.toByteArray() ) );

        byte input8[] = new byte[]{
                (byte) 'a',
                (byte) 'b',
                (byte) 'c',
                (byte) N,(byte) C,
                (byte) P,
                (byte) N,(byte) C,
                (byte) P,
                (byte) N,(byte) C,
                (byte) 'x',
                (byte) 'y',
                (byte) 'z',
        };
        // Case 8: two dot-only lines in a row are both doubled, so the start-of-line check must
        // hold again right after an escaped line.
        byte expected8[] = new byte[]{
                (byte) 'a',
                (byte) 'b',
                (byte) 'c',
                (byte) N,(byte) C,
                (byte) P, (byte) P, // escaped dot
                (byte) N,(byte) C,
                (byte) P, (byte) P, // escaped dot
                (byte) N,(byte) C, // line ends here
                (byte) 'x',
                (byte) 'y',
                (byte) 'z',
                (byte) N,(byte) C,
                (byte) P, // and this represents the marker that the data is over
                (byte) N,(byte) C,
        };

        fout = new ByteArrayOutputStream();
        mail = new MailMessage2( input8 );
        mail.writeSmtpData( fout );
        assertEquals( true, Arrays.equals( expected8, fout.toByteArray() ) );

        byte input9[] = new byte[]{
                (byte) 'a',
                (byte) 'b',
                (byte) 'c',
                (byte) N,(byte) C,
                (byte) P,
                (byte) N,(byte) C,

                (byte) P,
                (byte) N,(byte) C,
                (byte) 'x',
                (byte) 'y',
                (byte) 'z',
                (byte) N,(byte) C,
                (byte) N,(byte) C
        };
        // Case 9: a trailing empty line (CRLF CRLF) is kept as is, and only one terminator is
        // appended after it.
        byte expected9[] = new byte[]{
                (byte) 'a',
                (byte) 'b',
                (byte) 'c',
                (byte) N,(byte) C,
                (byte) P, (byte) P, // escaped dot
                (byte) N,(byte) C,
                (byte) P, (byte) P, // escaped dot
                (byte) N,(byte) C, // line ends here
                (byte) 'x',
                (byte) 'y',
                (byte) 'z',
                (byte) N,(byte) C,
                (byte) N,(byte) C,
                (byte) P, // and this represents the marker that the data is over
                (byte) N,(byte) C,
        };

        fout = new ByteArrayOutputStream();
        mail = new MailMessage2( input9 );
        mail.writeSmtpData( fout );
        assertEquals( true, Arrays.equals( expected9, fout.toByteArray() ) );


        // LF ending
        byte input10[] = new byte[]{
                (byte) 'a',
                (byte) 'b',
                (byte) 'c',
                (byte) C, // line ends here
                (byte) P,
                (byte) C,
                (byte) P,
                (byte) C,
                (byte) 'x',
                (byte) 'y',
                (byte) 'z',
                (byte) C,
                (byte) C
        };
        // Case 10 uses bare LF endings and expects the same bytes as case 9: each LF becomes CRLF,
        // and the dot escaping still applies on the converted lines.
        byte expected10[] = new byte[]{
                (byte) 'a',
                (byte) 'b',
                (byte) 'c',
                (byte) N,(byte) C,
                (byte) P, (byte) P, // escaped dot
                (byte) N,(byte) C,
                (byte) P, (byte) P, // escaped dot
                (byte) N,(byte) C, // line ends here
                (byte) 'x',
                (byte) 'y',
                (byte) 'z',
                (byte) N,(byte) C,
                (byte) N,(byte) C,
                (byte) P, // and this represents the marker that the data is over
                (byte) N,(byte) C,
        };

        fout = new ByteArrayOutputStream();
        mail = new MailMessage2( input10 );
        mail.writeSmtpData( fout );
        assertEquals( true, Arrays.equals( expected10, fout.toByteArray() ) );


        try
        {
            // The names are swapped against their use: output1 is the source message read into
            // MailMessage2, and input1 is the file the SMTP form is written to.
            File input1 = new File(StringDecoder.decode(""), StringDecoder.decode(""));
            File output1 = new File(StringDecoder.decode(""), StringDecoder.decode(""));

            FileOutputStream stream = new FileOutputStream(input1);
            mail = new MailMessage2(output1);
            long m = mail.writeSmtpData(stream);
            stream.close();

            // The SMTP form adds at least the closing ".CRLF", so the test expects the returned
            // count to exceed the source file's length.
            assertTrue( m > output1.length() );
        }
        catch (IOException e)
        {
            // An IOException here is printed instead of failing the test, so this part passes
            // quietly when the files cannot be opened.
            e.printStackTrace();
        }

    }
}
