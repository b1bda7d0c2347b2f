package r2q2.rendering;

/**
 * Stand-in for the R2Q2 client library's render options: one bit a part of the rendered page.
 */
public class RendererOpts {

	public static final int RENDERWRAPPER = 1;
	public static final int RENDERTITLE = 2;
	public static final int RENDERBODY = 4;
	public static final int RENDERFEEDBACK = 8;
	public static final int RENDERFORM = 16;
	public static final int RENDERINCLUDES = 32;
}
