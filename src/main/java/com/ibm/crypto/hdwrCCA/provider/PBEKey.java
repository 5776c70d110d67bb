package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class PBEKey implements SecretKey {
    static final long serialVersionUID = 6550714301310581595L;
    private byte[] key;
    private String type;
    private static Debug debug;
    private static String className;
    private static final String[] strings;

    static {
        String[] table = new String[39];
        int prevState = -1;
        String string = "";
        String[] target = table;
        int index = 0;
        // Decodes the string table, then the debug name and the class name
        decode: for (;;) {
            int state = prevState;
            char[] data = string.toCharArray();
            int length = data.length;
            int position = 0;
            while (position < length) {
                data[position] = (char)(data[position] ^ "\u001frDe\u000f".charAt(position % 5));
                position++;
            }
            String decoded = new String(data).intern();
            int nextState;
            switch (state) {
            case 0:
                target[index] = decoded;
                target = table;
                index = 2;
                string = "";
                nextState = 1;
                break;
            case 1:
                target[index] = decoded;
                target = table;
                index = 3;
                string = "";
                nextState = 2;
                break;
            case 2:
                target[index] = decoded;
                target = table;
                index = 4;
                string = "";
                nextState = 3;
                break;
            case 3:
                target[index] = decoded;
                target = table;
                index = 5;
                string = "";
                nextState = 4;
                break;
            case 4:
                target[index] = decoded;
                target = table;
                index = 6;
                string = "";
                nextState = 5;
                break;
            case 5:
                target[index] = decoded;
                target = table;
                index = 7;
                string = "";
                nextState = 6;
                break;
            case 6:
                target[index] = decoded;
                target = table;
                index = 8;
                string = "";
                nextState = 7;
                break;
            case 7:
                target[index] = decoded;
                target = table;
                index = 9;
                string = "";
                nextState = 8;
                break;
            case 8:
                target[index] = decoded;
                target = table;
                index = 10;
                string = "";
                nextState = 9;
                break;
            case 9:
                target[index] = decoded;
                target = table;
                index = 11;
                string = "";
                nextState = 10;
                break;
            case 10:
                target[index] = decoded;
                target = table;
                index = 12;
                string = "";
                nextState = 11;
                break;
            case 11:
                target[index] = decoded;
                target = table;
                index = 13;
                string = "";
                nextState = 12;
                break;
            case 12:
                target[index] = decoded;
                target = table;
                index = 14;
                string = "";
                nextState = 13;
                break;
            case 13:
                target[index] = decoded;
                target = table;
                index = 15;
                string = "";
                nextState = 14;
                break;
            case 14:
                target[index] = decoded;
                target = table;
                index = 16;
                string = "";
                nextState = 15;
                break;
            case 15:
                target[index] = decoded;
                target = table;
                index = 17;
                string = "";
                nextState = 16;
                break;
            case 16:
                target[index] = decoded;
                target = table;
                index = 18;
                string = "";
                nextState = 17;
                break;
            case 17:
                target[index] = decoded;
                target = table;
                index = 19;
                string = "";
                nextState = 18;
                break;
            case 18:
                target[index] = decoded;
                target = table;
                index = 20;
                string = "";
                nextState = 19;
                break;
            case 19:
                target[index] = decoded;
                target = table;
                index = 21;
                string = "";
                nextState = 20;
                break;
            case 20:
                target[index] = decoded;
                target = table;
                index = 22;
                string = "";
                nextState = 21;
                break;
            case 21:
                target[index] = decoded;
                target = table;
                index = 23;
                string = "";
                nextState = 22;
                break;
            case 22:
                target[index] = decoded;
                target = table;
                index = 24;
                string = "";
                nextState = 23;
                break;
            case 23:
                target[index] = decoded;
                target = table;
                index = 25;
                string = "";
                nextState = 24;
                break;
            case 24:
                target[index] = decoded;
                target = table;
                index = 26;
                string = "";
                nextState = 25;
                break;
            case 25:
                target[index] = decoded;
                target = table;
                index = 27;
                string = "";
                nextState = 26;
                break;
            case 26:
                target[index] = decoded;
                target = table;
                index = 28;
                string = "";
                nextState = 27;
                break;
            case 27:
                target[index] = decoded;
                target = table;
                index = 29;
                string = "";
                nextState = 28;
                break;
            case 28:
                target[index] = decoded;
                target = table;
                index = 30;
                string = "";
                nextState = 29;
                break;
            case 29:
                target[index] = decoded;
                target = table;
                index = 31;
                string = "";
                nextState = 30;
                break;
            case 30:
                target[index] = decoded;
                target = table;
                index = 32;
                string = "";
                nextState = 31;
                break;
            case 31:
                target[index] = decoded;
                target = table;
                index = 33;
                string = "";
                nextState = 32;
                break;
            case 32:
                target[index] = decoded;
                target = table;
                index = 34;
                string = "";
                nextState = 33;
                break;
            case 33:
                target[index] = decoded;
                target = table;
                index = 35;
                string = "";
                nextState = 34;
                break;
            case 34:
                target[index] = decoded;
                target = table;
                index = 36;
                string = "";
                nextState = 35;
                break;
            case 35:
                target[index] = decoded;
                target = table;
                index = 37;
                string = "";
                nextState = 36;
                break;
            case 36:
                target[index] = decoded;
                target = table;
                index = 38;
                string = "";
                nextState = 37;
                break;
            case 37:
                target[index] = decoded;
                String string3 = "";
                int nameState = -1;
                for (;;) {
                    state = nameState;
                    data = string3.toCharArray();
                    length = data.length;
                    position = 0;
                    while (position < length) {
                        data[position] = (char)(data[position] ^ "\u001frDe\u000f".charAt(position % 5));
                        position++;
                    }
                    String string4 = new String(data).intern();
                    switch (state) {
                    case 0:
                        className = string4;
                        break decode;
                    default:
                        debug = Debug.getInstance(string4);
                        string3 = "";
                        nameState = 0;
                        continue;
                    }
                }
            default:
                target[index] = decoded;
                target = table;
                index = 1;
                string = "";
                nextState = 0;
                break;
            }
            prevState = nextState;
        }
        strings = table;
    }

    public PBEKey(KeySpec spec, String type)
            throws InvalidKeySpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[10], spec, type);
        }
        if ((spec instanceof PBEKeySpec == false) && (spec instanceof PKCS5KeySpec == false)
                && (spec instanceof SecretKeySpec == false)) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC,className, strings[4], strings[12]);
            }
            throw (new InvalidKeySpecException(strings[6]));
        }
        char[] password = null;
        if (spec instanceof PBEKeySpec == true) {
            password = ((PBEKeySpec)spec).getPassword();
        }
        if (spec instanceof PKCS5KeySpec == true) {
            password = ((PKCS5KeySpec)spec).getPassword();
        }
        if (spec instanceof SecretKeySpec == true) {
            try {
                byte[] encoded = ((SecretKeySpec)spec).getEncoded();
                password = (new String(encoded, strings[11])).toCharArray();
            } catch(UnsupportedEncodingException e) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className, strings[3], e);
                }
                throw (new RuntimeException(strings[8]));
            }
        }
        if (password == null) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, strings[7], strings[5]);  
            }
            throw (new InvalidKeySpecException(strings[2]));
        }
        for (int index = 0; index < password.length; index++) {
            if ((password[index] < 32) || (password[index] > 126)) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[13], strings[1]);
                }
                throw (new InvalidKeySpecException(strings[0]));
            }
        }
        key = new byte[password.length];
        for (int index = 0; index < password.length; index++) {
            key[index] = (byte)(password[index] & 0x007F);
        }
        Arrays.fill(password, ' ');
        this.type = type;
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[9]);
        }
    }

    public byte[] getEncoded() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[22]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[21]);
        }
        return key.clone();
    }

    public String getAlgorithm() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[24]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[23], type);
        }
        return (type);
    }

    public String getFormat() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[25]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[27], strings[26]);
        }
        return (strings[28]);
    }

    public int hashCode() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[29]);
        }
        int hash = 0;
        for (int index = 1; index < key.length; index++) {
            hash += (key[index] * index);
        }
        hash = hash ^ getAlgorithm().toLowerCase().hashCode();
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[30], hash);
        }
        return (hash);
    }

    public boolean equals(Object object) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[32]);
        }
        if (object == this) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className, strings[36], true);
            }
            return (true);
        }
        if ((object instanceof SecretKey) == false) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className, strings[38], false);
            }
            return (false);
        }
        SecretKey key = (SecretKey)object;
        if ((key.getAlgorithm().equalsIgnoreCase(type)) || (key.getAlgorithm().toUpperCase().equals(strings[31])) ||
                 ((type.equals(strings[35])) && (key.getAlgorithm().
                 toUpperCase().startsWith(strings[33])))) {
            byte[] encoded = key.getEncoded();
            boolean equals = Arrays.equals(this.key, encoded);
            Arrays.fill(encoded, (byte)0);
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className, strings[34], equals);
            }
            return (equals);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[37], false);
        }
        return (false);
    }

    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        if (debug != null) {
            debug.entry(8192L, className, strings[17], stream);
        }
        ObjectInputStream.GetField fields = stream.readFields();
        key = (byte[])fields.get(strings[18], null);
        key = key.clone();
        type = (String)fields.get(strings[14], null);
        if (type == null) {
            type = strings[16];
        }
        if (debug != null) {
            debug.exit(8192L, className, strings[15]);
        }
    }

    protected void finalize() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[20]);
        }
        if (key != null) {
            Arrays.fill(key, (byte)0);
            key = null;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[19]);
        }
    }
}
