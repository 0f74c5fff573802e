package com.valvitra.firmware;

/**
 * A downloaded firmware image and the release it belongs to.
 */
public class FirmwareImage
{
    private final byte[] data;
    private final ReleaseInfo releaseInfo;

    public FirmwareImage(byte[] data, ReleaseInfo releaseInfo)
    {
        this.data = data;
        this.releaseInfo = releaseInfo;
    }

    public byte[] getData()
    {
        return data;
    }

    public ReleaseInfo getReleaseInfo()
    {
        return releaseInfo;
    }
}
