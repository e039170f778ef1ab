package androidx.media3.exoplayer.video;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;

/**
 * Video limits considered decodable in pure software: H.264, H.265 and MPEG-2 streams up to 1080
 * lines, without HDR transfer and with a luma bitdepth of at most 8 bits.
 */
public final class SoftwareVideoLimits {

  /** The maximum luma bitdepth which can be handled by the software decoder. */
  public static final int MAX_LUMA_BITDEPTH = 8;

  /** The maximum height which can be handled by the software decoder. */
  public static final int MAX_HEIGHT = 1080;

  /**
   * Holds only static limits and checks, so it is never instantiated.
   */
  private SoftwareVideoLimits() {
    // do not instantiate
  }

  public static final int COLOR_TRANSFER_HLG = 7;
  public static final int COLOR_TRANSFER_ST2084 = 6;

  /**
   * Only these two transfer values count as HDR; any other value, including an unset one, passes.
   */
  public static boolean isHdrTransfer(int colorTransfer) {
    return colorTransfer == COLOR_TRANSFER_ST2084 || colorTransfer == COLOR_TRANSFER_HLG;
  }

  /** Determines if the specified limits are decodable in software for certain mimetypes. */
  public static boolean canDecodeInSoftware(
      @Nullable String sampleMimeType, int height, int colorTransfer, int lumaBitdepth) {
    // Unknown bitdepth (-1) and unknown height (Format.NO_VALUE) count as within limits, while an
    // HDR transfer or another mime type always rejects.
    return isSoftwareDecodableMimeType(sampleMimeType)
        && !isHdrTransfer(colorTransfer)
        && (lumaBitdepth == -1 || lumaBitdepth <= MAX_LUMA_BITDEPTH)
        && (height == Format.NO_VALUE || height <= MAX_HEIGHT);
  }

  /**
   * Calling equals on the constant makes a null mime type return false instead of throwing.
   */
  public static boolean isSoftwareDecodableMimeType(@Nullable String sampleMimeType) {
    return MimeTypes.VIDEO_H264.equals(sampleMimeType)
        || MimeTypes.VIDEO_H265.equals(sampleMimeType)
        || MimeTypes.VIDEO_MPEG2.equals(sampleMimeType);
  }
}
