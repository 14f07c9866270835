/*
 * Checks BaiduDecoder's static helpers against fixed inputs: encoded geometry strings parsed into
 * a first point or typed coordinate lists, degree and projected coordinates converted both ways, a
 * box string built around a point, and Base64 script text decoded.
 */
package org.za.util.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class BaiduDecoderTest {

	@Test
	public void parseGeoGivesFirstPointOfTypes2And1() {
		// Both prefixes must give the same first point, and a delta of 0 demands exact equality.
		for (String encoded : new String[] { ".=hXGqQBcfNpVA;", "-=hXGqQBcfNpVA;" }) {
			BaiduPoint point = BaiduDecoder.parseGeo(encoded);
			assertEquals(121.559906D, point.getLon(), 0D);
			assertEquals(31.160104D, point.getLat(), 0D);
		}
	}

	@Test
	public void parseGeoGivesNullForEmptyBadAndType0() {
		assertNull(BaiduDecoder.parseGeo(null));
		assertNull(BaiduDecoder.parseGeo(""));
		// A too-short body, a '!' in the body, and the '*' prefix must each give null.
		assertNull(BaiduDecoder.parseGeo(".=hXGqQBcf;"));
		assertNull(BaiduDecoder.parseGeo(".=hXGqQBcfN!VA;"));
		assertNull(BaiduDecoder.parseGeo("*=hXGqQBcfNpVA;"));
	}

	@Test
	public void decodeGeoAddsRelativePairsAndWrapsNegative() {
		BaiduGeo geo = BaiduDecoder.decodeGeo("-=hXGqQBcfNpVAkBAAIDAg;=AJ0DAAASoHAA;");
		assertEquals(1, geo.getGeoType());
		// The second pair equals the first plus 1 and minus 2, so it is stored relative to the
		// previous pair.
		assertEquals(Arrays.asList(
				Arrays.asList(13532134.09D, 3631247.0D, 13532135.09D, 3631245.0D),
				Arrays.asList(10000.0D, 20000.0D)), geo.getGeo());
	}

	@Test
	public void decodeGeoGivesNullForRelativePairWithoutPrevious() {
		// A relative pair with no pair before it in its segment yields null.
		assertNull(BaiduDecoder.decodeGeo("-=hXGqQBcfNpVA;kBAAIDAg;"));
	}

	@Test
	public void convertLL2MCMirrorsSouthernLatitudes() {
		BaiduPoint north = BaiduDecoder.convertLL2MC(new BaiduPoint(121.5599061029D, 31.160104511865D));
		assertEquals(13532134.09D, north.getLon(), 0D);
		assertEquals(3631247.0D, north.getLat(), 0D);
		BaiduPoint south = BaiduDecoder.convertLL2MC(new BaiduPoint(121.56D, -50D));
		// A southern latitude projects to the negated y of the same northern latitude.
		assertEquals(-BaiduDecoder.convertLL2MC(new BaiduPoint(121.56D, 50D)).getLat(), south.getLat(), 0D);
	}

	@Test
	public void convertMC2LLGivesLonLat() {
		BaiduPoint point = BaiduDecoder.convertMC2LL(new BaiduPoint(13532134.09D, -3631247.0D));
		// A tolerance is used here because the inverse conversion is not expected to round-trip
		// exactly.
		assertEquals(121.559906D, point.getLon(), 1e-6D);
		assertEquals(-31.160104D, point.getLat(), 1e-6D);
	}

	@Test
	public void getSurroundPointGivesBox() {
		// The point projects to 13532134.09,3631247, and each bound is that value plus or minus
		// 1000, printed with two decimals.
		assertEquals("(13531134.09,3630247.00;13533134.09,3632247.00)",
				BaiduDecoder.getSurroundPoint(new BaiduPoint(121.5599061029D, 31.160104511865D), 1000));
	}

	@Test
	public void runBaiduScriptDecodesBase64() {
		assertEquals("hello world", BaiduDecoder.runBaiduScript("aGVsbG8gd29ybGQ="));
		// Text that is not valid Base64 comes back unchanged.
		assertEquals("hello world!", BaiduDecoder.runBaiduScript("hello world!"));
	}
}
