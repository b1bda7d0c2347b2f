package r2q2.util.streams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Stand-in for the R2Q2 client library's data source: bytes held in memory, sent as a SOAP
 * attachment.
 */
public class ByteArrayDataSource implements DataSource {

	private String name;
	private byte[] data;
	private String contentType;

	public ByteArrayDataSource(String name, byte[] data, String contentType) {
		this.name = name;
		this.data = data;
		this.contentType = contentType;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(data);
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("Read-only data source");
	}

	public String getContentType() {
		return contentType;
	}

	public String getName() {
		return name;
	}
}
