package r2q2.util.streams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the R2Q2 client library's stream helper.
 */
public class StreamCopier {

	/**
	 * Reads the stream to its end
	 * 
	 * @return all the bytes of the stream
	 */
	public static byte[] copyToByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = in.read(buffer)) > -1) {
			out.write(buffer, 0, bytesRead);
		}
		in.close();
		return out.toByteArray();
	}
}
