/*
 * Round-trips a short text file through encryptFile and decryptFile, using key files on the test
 * classpath and files written in the working directory. It then expects a wrong passphrase to
 * raise PGPException.
 */
package com.torlavia.interop.etl.cryptography;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;
import org.junit.Test;

public class PGPUtilsTest
{
	
	@Test
	public void armoredMessageWithIntegrityPacketRoundTripsAndWrongPassphraseFails() throws Exception
	{
		String privateKey = key("private-key.asc");
		FileUtils.writeStringToFile(new File("plain.txt"), "armored secret", UTF_8);
		
		PGPUtils.encryptFile("plain.txt.asc", "plain.txt", key("public-key.asc"), true, true, SymmetricKeyAlgorithmTags.AES_128);
		// Armor is on, so the output starts with the ASCII armor header rather than binary
		// packets.
		assertTrue(FileUtils.readFileToString(new File("plain.txt.asc"), UTF_8).startsWith("-----BEGIN PGP MESSAGE-----"));
		PGPUtils.decryptFile("plain.txt.asc", "decrypted.txt", privateKey, "<KEY_PASSPHRASE>");
		assertEquals("armored secret", FileUtils.readFileToString(new File("decrypted.txt"), UTF_8));
		
		assertThrows(PGPException.class, () -> PGPUtils.decryptFile("plain.txt.asc", "decrypted.txt", privateKey, "wrong passphrase"));
	}
	
	/**
	 * Turns a classpath resource into a file path. A missing resource makes getResource return
	 * null, and the test then fails with a NullPointerException.
	 */
	private static String key(String name) throws Exception
	{
		return new File(PGPUtilsTest.class.getResource("/" + name).toURI()).getPath();
	}
}
