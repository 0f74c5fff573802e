package com.valvitra.firmware;

/**
 * An object for interpreting the errors sent back by the firmware updater
 */
public class FirmwareUpdateError
{

    /**
     * The actual error code
     */
    private byte errorCode;

    /**
     * A readable description of the error
     */
    private String description;

    /**
     * Recovery options for the error
     */
    private String recoveryOption;

    /**
     * Constructor to get object of given error.
     */
    FirmwareUpdateError(byte errorCode, String description, String recoveryOption)
    {
        this.errorCode = errorCode;
        this.description = description;
        this.recoveryOption = recoveryOption;
    }

    /**
     * Getter for error code
     *
     * @return the code of error
     */
    public byte getErrorCode()
    {
        return errorCode;
    }

    /**
     * Getter for error description.
     *
     * @return description of error
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Getter for recovery option
     *
     * @return string that details recovery option
     */
    public String getRecoveryOption()
    {
        return recoveryOption;
    }
}
