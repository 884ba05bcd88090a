/*
 * Runs PgpGenerateToolApplication.main twice with no arguments, over fixed folders in the working
 * directory. After the first run, each to_encrypt file must be in to_encrypt_result with ".gpg"
 * appended. After the second run, those files copied into to_decrypt must be back in plain form in
 * to_decrypt_result under their original names. key_pair must be absent after each run.
 */
package com.torlavia.interop.pgpgeneratetool;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class PgpGenerateToolApplicationTest
{
	
	/**
	 * "a.gpg.txt" already holds ".gpg" mid-name. The check on decryption expects only the appended
	 * suffix to be removed.
	 */
	private static final String[] NAMES = { "a.gpg.txt", "b.txt" };
	
	@Test
	public void encryptsThenDecryptsEveryFileAndRemovesTheKeys() throws Exception
	{
		for (String name : NAMES)
		{
			FileUtils.writeStringToFile(new File("to_encrypt", name), "secret " + name, UTF_8);
		}
		PgpGenerateToolApplication.main(new String[0]);
		assertFalse(new File("key_pair").exists());
		for (String name : NAMES)
		{
			File encrypted = new File("to_encrypt_result", name + ".gpg");
			// This only checks that the ciphertext differs from the plaintext.
			assertNotEquals("secret " + name, FileUtils.readFileToString(encrypted, UTF_8));
			FileUtils.copyFileToDirectory(encrypted, new File("to_decrypt"));
		}
		
		PgpGenerateToolApplication.main(new String[0]);
		assertFalse(new File("key_pair").exists());
		for (String name : NAMES)
		{
			assertEquals("secret " + name, FileUtils.readFileToString(new File("to_decrypt_result", name), UTF_8));
		}
	}
}
