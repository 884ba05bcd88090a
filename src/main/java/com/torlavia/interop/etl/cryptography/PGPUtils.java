/*
 * Encrypts a file for the first encryption-capable public key in a key file, and decrypts such a
 * message with a matching secret key and its passphrase. Encryption stacks the streams in this
 * order: the output file, optional ASCII armor, public-key encryption with the chosen symmetric
 * algorithm, ZIP compression, and a binary literal-data packet holding the input. Decryption
 * unpacks those layers in reverse. Both methods open key files through PGPUtil.getDecoderStream,
 * so armored and binary keys are both read.
 */
package com.torlavia.interop.etl.cryptography;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.openpgp.*;
import org.bouncycastle.openpgp.bc.*;
import org.bouncycastle.openpgp.operator.bc.*;
import org.bouncycastle.util.io.Streams;

/**
 * Encrypts and decrypts files as OpenPGP messages with key files, on Bouncy Castle.
 */
public class PGPUtils
{
	
	/**
	 * algorithm is a Bouncy Castle symmetric algorithm tag such as
	 * SymmetricKeyAlgorithmTags.AES_128, and withIntegrityCheck adds a modification detection
	 * packet.
	 */
	public static void encryptFile(String outputFileName, String inputFileName, String publicKeyFileName, boolean armor, boolean withIntegrityCheck, int algorithm) throws IOException, PGPException
	{
		PGPPublicKey encryptionKey = null;
		try (InputStream keyIn = PGPUtil.getDecoderStream(new FileInputStream(publicKeyFileName)))
		{
			for (PGPPublicKeyRing keyRing : new BcPGPPublicKeyRingCollection(keyIn))
			{
				for (PGPPublicKey key : keyRing)
				{
					// The null check keeps the first match across rings in collection order. Later
					// encryption keys, including subkeys, are passed over.
					if (encryptionKey == null && key.isEncryptionKey())
					{
						encryptionKey = key;
					}
				}
			}
		}
		// Throwing here happens before the output file is opened, so a bad key file leaves no
		// output behind.
		if (encryptionKey == null)
		{
			throw new PGPException("No encryption key found in " + publicKeyFileName);
		}
		
		PGPEncryptedDataGenerator encryptedDataGenerator = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(algorithm).setWithIntegrityPacket(withIntegrityCheck));
		encryptedDataGenerator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(encryptionKey));
		// The 2^16 = 65536-byte buffer writes the encrypted data as partial-length packets, so the
		// total length is not needed up front. The resources close in reverse order: encryption
		// finishes its packets before the armor footer is written and the file is closed.
		try (OutputStream fileOut = new FileOutputStream(outputFileName);
				OutputStream out = armor ? new ArmoredOutputStream(fileOut) : fileOut;
				OutputStream encryptedOut = encryptedDataGenerator.open(out, new byte[1 << 16]))
		{
			PGPCompressedDataGenerator compressedDataGenerator = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
			PGPUtil.writeFileToLiteralData(compressedDataGenerator.open(encryptedOut), PGPLiteralData.BINARY, new File(inputFileName));
			// This must run before encryptedOut closes at the end of the block, or the compressed
			// stream would be cut short inside the encrypted packet.
			compressedDataGenerator.close();
		}
	}
	
	/**
	 * passphrase must not be null because it is converted with toCharArray.
	 */
	public static void decryptFile(String inputFileName, String outputFileName, String privateKeyFileName, String passphrase) throws IOException, PGPException
	{
		try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(inputFileName));
				InputStream keyIn = PGPUtil.getDecoderStream(new FileInputStream(privateKeyFileName)))
		{
			if (!(new BcPGPObjectFactory(in).nextObject() instanceof PGPEncryptedDataList encryptedDataList))
			{
				throw new PGPException(inputFileName + " is not an OpenPGP encrypted message");
			}
			BcPGPSecretKeyRingCollection secretKeys = new BcPGPSecretKeyRingCollection(keyIn);
			for (PGPEncryptedData encryptedData : encryptedDataList)
			{
				// Entries encrypted to a password rather than a key are skipped.
				if (!(encryptedData instanceof PGPPublicKeyEncryptedData publicKeyEncryptedData))
				{
					continue;
				}
				PGPSecretKey secretKey = secretKeys.getSecretKey(publicKeyEncryptedData.getKeyID());
				if (secretKey == null)
				{
					continue;
				}
				// A wrong passphrase throws PGPException here, and the test relies on that.
				PGPPrivateKey privateKey = secretKey.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passphrase.toCharArray()));
				Object message = new BcPGPObjectFactory(publicKeyEncryptedData.getDataStream(new BcPublicKeyDataDecryptorFactory(privateKey))).nextObject();
				// Only one compression layer is unwrapped. An uncompressed message goes straight
				// to the literal-data check.
				if (message instanceof PGPCompressedData compressedData)
				{
					message = new BcPGPObjectFactory(compressedData.getDataStream()).nextObject();
				}
				if (!(message instanceof PGPLiteralData literalData))
				{
					throw new PGPException(inputFileName + " holds no literal data");
				}
				// The output is written before the integrity check, so a message that fails the
				// check still leaves its data in the output file.
				try (OutputStream out = new FileOutputStream(outputFileName))
				{
					Streams.pipeAll(literalData.getInputStream(), out);
				}
				// verify needs the data stream fully read, and pipeAll does that. Messages without
				// an integrity packet pass unchecked.
				if (publicKeyEncryptedData.isIntegrityProtected() && !publicKeyEncryptedData.verify())
				{
					throw new PGPException(inputFileName + " failed its integrity check");
				}
				// Only the first entry whose key is found gets decrypted.
				return;
			}
			// This is reached when no entry is public-key encrypted to a key in the file, which
			// includes an empty list.
			throw new PGPException("No secret key in " + privateKeyFileName + " matches " + inputFileName);
		}
	}
}
