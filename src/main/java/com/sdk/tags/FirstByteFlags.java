/*
 * Reads presence flags from the first entry of the byte info list that ByteInfoData builds from
 * the given bytes. It records whether the fifth through eighth info types are present. It also
 * splits the seventh and eighth types into four mutually exclusive cases.
 */
package com.sdk.tags;

import com.sdk.bytedata.ByteInfoData;
import com.sdk.byteinfo.ByteInfo;

import org.jetbrains.annotations.Nullable;

public final class FirstByteFlags extends ByteInfoData
{

	private final boolean hasFifth;
	private final boolean hasSixth;
	private final boolean hasSeventh;
	private final boolean hasEighth;
	private final boolean seventhAndEighth;
	public final boolean eighthOnly;
	public final boolean seventhOnly;
	public final boolean neitherSeventhNorEighth;
	private final boolean neitherFifthNorSixth;
	private final ByteInfo byteInfo;

	{
		// This initializer runs after super(bytes, 1) returns, so it reads the list that
		// constructor built. An empty list makes get(0) throw.
		byteInfo =
				(ByteInfo) getByteInfoList().get(0);
		hasFifth = byteInfo.hasInfo(ByteInfo.ByteInfoType.FIFTH);
		hasSixth = byteInfo.hasInfo(ByteInfo.ByteInfoType.SIXTH);
		hasSeventh = byteInfo.hasInfo(ByteInfo.ByteInfoType.SEVENTH);
		hasEighth = byteInfo.hasInfo(ByteInfo.ByteInfoType.EIGHTH);
		// Exactly one of the four combined flags is true. For example, seventh present and eighth
		// absent gives seventhOnly true and the other three false.
		seventhAndEighth = hasSeventh && hasEighth;
		eighthOnly = !hasSeventh && hasEighth;
		seventhOnly = hasSeventh && !hasEighth;
		neitherSeventhNorEighth = !hasSeventh && !hasEighth;
		neitherFifthNorSixth = !hasFifth && !hasSixth;
	}

	public FirstByteFlags(@Nullable byte[] bytes)
	{
		super(bytes, 1);
	}

}
