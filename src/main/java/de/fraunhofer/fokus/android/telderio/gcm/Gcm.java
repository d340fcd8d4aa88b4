/*
 * Holds the gcm part of a payload, made of sound, alert and a critical number, and compares it by
 * value. equals checks critical first and counts two null strings as equal. hashCode mixes the
 * same three fields, so equal objects hash alike.
 */
package de.fraunhofer.fokus.android.telderio.gcm;

/**
 * The "gcm" element of a push message: sound, alert and an optional critical flag.
 */
public class Gcm
{
    public final String sound;

    public final String alert;

    public final int critical;

    /**
     * The parameters come in the order critical, sound, alert, unlike the order of the fields.
     */
    public Gcm(int critical, String sound, String alert)
    {
        this.alert = alert;
        this.sound = sound;
        this.critical = critical;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (other == null) return false;
        if (getClass() != other.getClass()) return false;

        Gcm that = (Gcm) other;

        if (this.critical != that.critical) return false;

        if (this.sound == null)
        {
            if (that.sound != null) return false;
        }
        else if (!this.sound.equals(that.sound)) return false;

        if (this.alert == null)
        {
            if (that.alert != null) return  false;
        }
        else if (!this.alert.equals(that.alert)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {

        // Example: sound null, alert null and critical 1 give 31*(31*0+0)+1 = 1.
        int result = sound != null ? sound.hashCode() : 0;
        result = 31 * result + (alert != null ? alert.hashCode() : 0);
        result = 31 * result + critical;
        return result;
    }
}
