/*
 * Copies a bundled key pair from the classpath into a working key folder, encrypts each entry of
 * one input folder with the public key, and decrypts each entry of another folder with the private
 * key and passphrase. It then deletes the key files and folder. The key copy must run first,
 * because both later steps read the keys by path. Each step sits in its own try block, so a
 * failure prints a stack trace and the next step still runs. Within a step, an exception from one
 * file stops the remaining files of that step.
 */
package com.torlavia.interop.pgpgeneratetool;

import com.torlavia.interop.etl.cryptography.PGPUtils;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;

public class PgpGenerateToolApplication 
{
	
	/**
	 * Input and output folders are resolved against the working directory, and the output folders
	 * are emptied on every run.
	 */
	private static final String TO_ENCRYPT_FOLDER = "to_encrypt";
	private static final String TO_ENCRYPT_RESULT_FOLDER = "to_encrypt_result";
	private static final String TO_DECRYPT_FOLDER = "to_decrypt";
	private static final String TO_DECRYPT_RESULT_FOLDER = "to_decrypt_result";
	
	private static final String KEY_PAIR_FOLDER = "key_pair"; 
	private static final String PRIVATE_KEY_NAME = "private-key.asc";
	private static final String PUBLIC_KEY_NAME = "public-key.asc";
	
	/**
	 * Passphrase handed to decryptFile to unlock the private key; encryption needs only the public
	 * key.
	 */
	private static final String ENCRYPT_PASSWORD = "<KEY_PASSPHRASE>";
	
	private static final String PGP_FILE_EXTENSION = ".gpg";
	
    public static void main( String[] args ) throws Exception
    {
        //scenario 1
        File privateKey = new File(KEY_PAIR_FOLDER, PRIVATE_KEY_NAME);
        File publicKey = new File(KEY_PAIR_FOLDER, PUBLIC_KEY_NAME);
        
        try
        {
            //copy the bundled keys to the key pair folder
        	FileUtils.copyInputStreamToFile(PgpGenerateToolApplication.class.getClassLoader().getResourceAsStream(PRIVATE_KEY_NAME), privateKey);
        	FileUtils.copyInputStreamToFile(PgpGenerateToolApplication.class.getClassLoader().getResourceAsStream(PUBLIC_KEY_NAME), publicKey);
            
            
        }catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        
        
        //scenario 2
        try
        {
        	File toEncryptDirectory = new File(TO_ENCRYPT_FOLDER);
        	File encryptResultDirectory = new File(TO_ENCRYPT_RESULT_FOLDER);
        	if(!toEncryptDirectory.exists())
        	{
        		toEncryptDirectory.mkdirs();
        	}
        	// An existing result folder is deleted with its contents and recreated, so output from
        	// an earlier run does not mix with this one.
        	if(!encryptResultDirectory.exists())
        	{
        		encryptResultDirectory.mkdirs();
        	}
        	else
        	{
        		//clean it
        		FileUtils.deleteQuietly(encryptResultDirectory);
        		encryptResultDirectory.mkdirs();
        	}
        	
        	// listFiles returns null when the path is not a readable directory, and that case is
        	// treated like an empty folder.
        	File[] toEncryptFileList = toEncryptDirectory.listFiles();
        	if(toEncryptFileList == null || toEncryptFileList.length == 0)
        	{
        		//there is nothing to encrypt
        	}
        	else
        	{
        		for(File toEncryptFile : toEncryptFileList)
        		{
        			// The output name appends the extension, so "report.csv" is written as
        			// "to_encrypt_result/report.csv.gpg".
        			PGPUtils.encryptFile(new File(encryptResultDirectory,toEncryptFile.getName() + PGP_FILE_EXTENSION).getPath(), toEncryptFile.getPath(),
        					publicKey.getPath(), false, false, SymmetricKeyAlgorithmTags.AES_128);
        			
        		}
        	}
        	
        }catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        
        
        //scenario 3
        try
        {
        	File toDecryptDirectory = new File(TO_DECRYPT_FOLDER);
        	File decryptResultDirectory = new File(TO_DECRYPT_RESULT_FOLDER);
        	if(!toDecryptDirectory.exists())
        	{
        		toDecryptDirectory.mkdirs();
        	}
        	if(!decryptResultDirectory.exists())
        	{
        		decryptResultDirectory.mkdirs();
        	}
        	else
        	{
        		//clean it
        		FileUtils.deleteQuietly(decryptResultDirectory);
        		decryptResultDirectory.mkdirs();
        	}
        	
        	File[] toDecryptFileList = toDecryptDirectory.listFiles();
        	if(toDecryptFileList == null || toDecryptFileList.length == 0)
        	{
        		//there is nothing to decrypt
        	}
        	else
        	{
        		for(File toDecryptFile : toDecryptFileList)
        		{
        			// only a trailing ".gpg" is removed: "a.gpg.txt.gpg" becomes "a.gpg.txt".
        			// A name without ".gpg" keeps its full name.
        			PGPUtils.decryptFile(toDecryptFile.getPath(), new File(decryptResultDirectory, toDecryptFile.getName().replaceFirst(Pattern.quote(PGP_FILE_EXTENSION) + "$", "")).getPath(), privateKey.getPath(), ENCRYPT_PASSWORD);
        			
        		}
        	}
        	
        }catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        
        try
        {
        	//cleaning
        	FileUtils.deleteQuietly(privateKey);
        	FileUtils.deleteQuietly(publicKey);
        	// Removes the key folder along with anything else left inside it, after the two key
        	// files have been deleted individually.
        	FileUtils.deleteDirectory(new File(KEY_PAIR_FOLDER));
        	
        }catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        
    }
}
