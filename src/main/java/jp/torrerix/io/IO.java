package jp.torrerix.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static stream helpers. Only the File overloads close the streams they open.
 */
public class IO {
	private IO() {}

	private static final int BUFFER_SIZE = 4096;

	/**
	 * @param in
	 * 		Don't worry input stream will not be flown. Simply
	 * 		just reads from the stream.
	 *
	 * @return byte array of the data stream.
	 *
	 * @throws IOException
	 */
	public static byte[] getByteArray(InputStream in) throws IOException {
		return getByteArray(in, true);
	}

	/**
	 * @param in
	 * 		Don't worry input stream will not be flown. Simply
	 * 		just reads from the stream.
	 *
	 * @param length byte length of the read data.
	 *
	 * @return byte array of the data stream.
	 *
	 * @throws IOException
	 */
	public static byte[] getByteArray(InputStream in, long length) throws IOException {
		return getByteArray(in, length, true);
	}

	/**
	 * @param in
	 * 		Don't worry input stream will not be flown. Simply
	 * 		just reads from the stream.
	 *
	 * @param useBuffer
	 * 		If true this method wraps the input stream
	 * 		in a buffered stream.
	 *
	 * @return byte array of the data stream.
	 *
	 * @throws IOException
	 */
	public static byte[] getByteArray(InputStream in, boolean useBuffer) throws IOException {
		// Long.MAX_VALUE as the length means read until the end of the stream.
		return getByteArray(in, Long.MAX_VALUE, useBuffer);
	}

	/**
	 * @param in
	 * 		Don't worry input stream will not be flown. Simply
	 * 		just reads from the stream.
	 *
	 * @param length byte length of the read data.
	 *
	 * @param useBuffer
	 * 		If true this method wraps the input stream
	 * 		in a buffered stream.
	 *
	 * @return byte array of the data stream.
	 *
	 * @throws IOException
	 */
	public static byte[] getByteArray(InputStream in, long length, boolean useBuffer) throws IOException {
		try {
			if (useBuffer) {
				in = new BufferedInputStream(in);
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] data = new byte[BUFFER_SIZE];
			long count = 0;

			while (count < length) {
				// Never asks for more than the bytes still wanted. For example, length 5000 reads
				// 4096 and then 904. The cast fits because the minimum is at most 4096.
				int len = in.read(data, 0, (int) Math.min(data.length, length - count));

				// An early end of stream returns fewer bytes than length, without an error.
				if (len == -1) {
					break;
				}
				count += len;

				out.write(data, 0, len);
			}

			return out.toByteArray();
		} catch (IOException e) {
			// The original exception is kept as the cause.
			throw new IOException(e);
		}
	}

	/**
	 * @param file
	 * @return byte array of the file.
	 *
	 * @throws IOException
	 */
	public static byte[] getByteArray(File file) throws IOException {
		try {
			InputStream in = new FileInputStream(file);
			try {
				return getByteArray(in);
			} finally {
				try {
					// An exception from close() here replaces one already thrown by the read.
					in.close();
				} catch (IOException e) {
					throw new IOException(e);
				}
			}
		} catch (FileNotFoundException e) {
			throw new IOException(e);
		}
	}

	/**
	 * This method flushes output stream after copying.
	 * But it does not close both two streams.
	 *
	 * @param in an input stream
	 * @param out an output stream
	 *
	 * @return copied byte size.
	 *
	 * @throws IOException
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		try {
			long copiedByteSize = 0;
			byte data[] = new byte[BUFFER_SIZE];

			int readLength;

			// Copies until end of stream. The count is a long, so sizes over 2 GB are counted.
			while ((readLength = in.read(data, 0, data.length)) != -1) {
				copiedByteSize += readLength;
				out.write(data, 0, readLength);
			}
			out.flush();

			return copiedByteSize;
		} catch (IOException e) {
			throw new IOException(e);
		}
	}

	/**
	 * All streams will be tried to close, but if either of them
	 * will failed only IOException will be thrown.
	 *
	 * @param inFile input file
	 * @param outFile output file
	 *
	 * @return copied byte size.
	 *
	 * @throws IOException
	 */
	public static long copy(File inFile, File outFile) throws IOException {
		// Both start as null so the finally block closes only what was opened. If opening the
		// output fails, the input is still closed.
		InputStream in = null;
		OutputStream out = null;

		try {
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
			return copy(in, out);
		} catch (IOException e) {
			throw new IOException(e);
		} finally {
			IOException inOutException = null;

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					inOutException = new IOException(e);
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// If both closes fail, the output's exception is the one thrown. It also
					// replaces the result or any exception from the copy.
					inOutException = new IOException(e);
				}
			}

			// Throws the failure while finalizing.
			if (inOutException != null) {
				throw inOutException;
			}
		}
	}
}
