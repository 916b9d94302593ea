/*
 * Supplies fixed hex-encoded response strings, one scripted sequence per public static method, so
 * a caller can hand them back one at a time in place of real replies. Every method reads and
 * advances the single shared counter i. A case returns its string and increments i. Once i is past
 * the method's last case, the default branch sets i to 0 and calls the same method again, which
 * returns the first string and leaves i at 1. Because the counter is shared, moving to another
 * sequence without resetting i continues from wherever the previous one stopped, or restarts if
 * that position lies past the new sequence's end. Two sequences contain a null step, and one
 * method logs the counter on every call.
 */
package com.bw.jni.test;

import android.util.Log;

/**
 * Canned APDU responses for contactless test cases. Each call returns the next
 * response of the sequence and wraps around to the first one at the end.
 */
public class ApduTest {
    /**
     * Holds the position used by every sequence method in this class. A value of 0 selects the
     * first response, and each call leaves it one past the response it returned, or at 1 after a
     * wrap. It is public and static, so a caller can set it to 0 before starting a sequence and
     * get that sequence's first response whatever ran before. Any negative value, or any value
     * past a method's last case, falls into that method's default branch and restarts the
     * sequence.
     */
    public static int i = 0;
    
    /**
     * Cycles through six responses at indexes 0 to 5. With i at 5 a call returns the sixth string
     * and sets i to 6. The next call hits default, resets i to 0, recurses once and returns the
     * first string, leaving i at 1.
     */
    public static String CLQA0010000() {
        String string;
        // Each case increments i before assigning, so the switch value is the index of the string
        // returned and i afterwards points at the next one. Changing the number of cases changes
        // where this sequence wraps.
        switch (i) {
            case 0:
                i++;
                string = "6F36840E325041592E5359532E4444463031A524BF0C21611F4F08A0000000250104035010506572736F6E616C204163636F756E74870101";
                break;
            case 1:
                i++;
                string = "6F3F8408A000000025010403A5335010506572736F6E616C204163636F756E745F2D04454E46529F38149F6E049F35019F370495059F34039F02069F0306870101";
                break;
            case 2:
                i++;
                string = "770A82020800940408010100";
                break;
            case 3:
                i++;
                string = "7081B85F200555534552318C1B9F02069F03069F1A0295055F2A029A039C019F37049F6E049F34038D1D8A029F02069F03069F1A0295055F2A029A039C019F37049F6E049F34039F700200009F080200019F0702FF005F280206209F420209788E120000000000000000420341035E031F0300005F25031010045F24034912315A08373412345678904F5F3401009F0D0500000000009F0E0500000000009F0F0500000000005713373412345678904D491270200000000000000F";
                break;
            case 4:
                i++;
                string = "9F36020001";
                break;
            case 5:
                i++;
                string = "8012800001DAFB1995FA038A3906010203A00000";
                break;
            // Reached when i is 6 or more, or negative. The recursive call cannot recurse again
            // because i is 0 when it runs, so the extra stack depth is at most one frame.
            default:
                i = 0;
                string = CLQA0010000();
                break;
        }
        return string;
    }

   
    /**
     * Cycles through five responses at indexes 0 to 4, so it wraps one call earlier than the
     * six-step sequence: the sixth call after a reset returns the first string again.
     */
    public static String CLQA0015000() {
        String string;
        // Reads the same counter as the other methods, so its starting point depends on what the
        // last sequence called left in i.
        switch (i) {
            case 0:
                i++;
                string = "6F23840E325041592E5359532E4444463031A511BF0C0E610C4F07A0000000041010870101";
                break;
            case 1:
                i++;
                string = "6F178407A0000000041010A50C500A4D617374657243617264";
                break;
            case 2:
                i++;
                string = "770A82020000940408010100";
                break;
            case 3:
                i++;
                string = "70818E9F6C020001563C42353431333132333435363738343830385E534D4954482F4A4F484E5E323230353130313333303030333333303030323232323230303031313131309F6401039F62060000003800009F630600000000E0E09F6502000E9F66020E709F6B135413123456784808D22051019000990000000F9F6701039F6E0E00000000000000005E0342031F03";
                break;
            case 4:
                i++;
                string = "770F9F610265BF9F6002536E9F3602330A";
                break;
            // Also reached if another sequence left i at 5 or above. For example, i is 6 after
            // CLQA0010000 returns its last string, and this call then starts from its own first
            // response instead of its sixth.
            default:
                i = 0;
                string = CLQA0015000();
                break;
        }
        return string;
    }
    

   
    /**
     * Cycles through eight responses at indexes 0 to 7. The first, second and fourth strings have
     * the same text as in CLQA0010000 and the third differs. The seventh string has the same text
     * as CLQA0010000's fifth.
     */
    public static String CLQA0011000() {
        String string;
        switch (i) {
            case 0:
                i++;
                string = "6F36840E325041592E5359532E4444463031A524BF0C21611F4F08A0000000250104035010506572736F6E616C204163636F756E74870101";
                break;
            case 1:
                i++;
                string = "6F3F8408A000000025010403A5335010506572736F6E616C204163636F756E745F2D04454E46529F38149F6E049F35019F370495059F34039F02069F0306870101";
                break;
            case 2:
                i++;
                string = "771282020900940C080101011001010020010100";
                break;
            case 3:
                i++;
                string = "7081B85F200555534552318C1B9F02069F03069F1A0295055F2A029A039C019F37049F6E049F34038D1D8A029F02069F03069F1A0295055F2A029A039C019F37049F6E049F34039F700200009F080200019F0702FF005F280206209F420209788E120000000000000000420341035E031F0300005F25031010045F24034912315A08373412345678904F5F3401009F0D0500000000009F0E0500000000009F0F0500000000005713373412345678904D491270200000000000000F";
                break;
            case 4:
                i++;
                string = "7081B48F01019F4A01829081809F6E463E20367446FBD286D089B2566E5A10F9D0CDCBE29863B30AE8DC6B98117EF9B6565175A681BAB07202C9658A9B01C063D1FD7CF09A4E7F3333E3327EC3C5FFD8491F38E25F3EFB7DBC2F9393ADEDEF66098B84FA8A9293E8EF4BA0EBCB6AA26D1AB9BA8B1767716696909B424CE6BCFAFA776627CD8D6E35EF1DA909AE9224266C120FD1E86554747F8AA22CF33CE3B674821FF24B272E28BC69BE7A7DCE0391FDE5179F320103";
                break;
            case 5:
                i++;
                string = "7081B59F468180D5129C89F588F7D88C9F690725E6C13FCCC1D7A0D90FA9358BFF4CB13291440BF998A022F4DF24A2CCE88811EFF6D7D2DA8962E599AED736E5F35856BFF5B31E4391C5E31B0C21E9BF92920C210025B0DABC5A856867800F56F296612A9A1442B997B6808D30D18E38ACD02ACEA561164C3953B9ECB95604C62C54EC364479739F4701039F482A8A431212FF763A7F79D9EDB7FED76B485DE45BEB829A3D4730848A366D3324C3027032FF8D16A1E44D8D";
                break;
            case 6:
                i++;
                string = "9F36020001";
                break;
            case 7:
                i++;
                string = "7781979F2701809F360200019F4B81802293BAE6365E37D82677EE9C712EDCF4112A2D4FB7FA89343008757F11341DD19B507DC3F4A185282460B47EEF1B9875A9A15444C41D4F73C9ED3A0E71E202F4792AF2AF43E0ABA0F97524FA8C9BF7ED2FA8BC4DA666551EB00EC63375141C021C2319111BE32D1F83ED61DE154925ACA4833D0200DB0602A2D9E4546AFB9BC89F100706010203A00000";
                break;
            // Reached once i is 8 or more, or negative. It resets and recurses once, so the ninth
            // call after a reset returns the first string and leaves i at 1.
            default:
                i = 0;
                string = CLQA0011000();
                break;
        }
        return string;
    }
    

    
    /**
     * Cycles through seven responses at indexes 0 to 6. Its first two strings have the same text
     * as the first two in several later sequences of this class.
     */
    public static String CLQA0020000() {
        String string;
        switch (i) {
            case 0:
                i++;
                string = "6F31840E325041592E5359532E4444463031A51FBF0C1C611A4F07A0000000031010500C564953412054455354203031870101";
                break;
            case 1:
                i++;
                string = "6F458407A0000000031010A53A500C5649534120544553542030318701019F380C9F66049F02069F37045F2A025F2D046573656E9F1101019F120C50726566204E616D65203031";
                break;
            case 2:
                i++;
                string = "7781B682022020940808010200100102019F3602000357134761739001010010D20121200012339900031F9F1007060111039000009F2608AABBCCDDEEFF11225F3401019F6C0220009F5D060000000100009F4B605E77A66575E57A7DA8120CEEC653C8EF3E6D12C6BB2E9128ACCE95B63D25C128662325CF950721E18282658366184E8677D245456D122C88965ACE906B0A741C502AAF7370463D934FCF30FF46933C76DB1135CBD32A286D73E9EF663BBD74989F270140";
                break;
            case 3:
                i++;
                string = "7081B08F0151908190D2AB9FD64DEB30A3A01FC54AE6EF00F8B054A553A17A2AF2E96B8371CAAB9E616EEA73B7C6BB83FE838BCF765629334C85105F5C085516F497CA74399DD305EA4A62CC5663C98E9F5D863D84E153A9B0FE143EA8E9DAD3F6E2DC0D8A97DF26A79ADF81F6F01BA429A8FC26039EF57427272416518CE99D733EEAEA489043C4A5A8F1BB5517BD1A3E35664AF461C7E778921495BE48F2C77F93C83F9FC6BFEB723001F98EE7239F320103";
                break;
            case 4:
                i++;
                string = "70819B9F4681809419A55046D5E474F8DC972925BE236E1F93F8A254EE66F4B57D511CFD9574C0F559004D8684ABAE5B25CC0DBF6F0E7216085BB589534B0024BDC95A4C7636BD98E49B96621661023DAE766F2A8C900CA4C8A265533EBC1FE87AABF7E763E59DC979FB91B1A3E4C6FFED86467C7A5D43E55CC512B0243130FFB7293228FCB6409F47030100019F4A01829F480AB4C604132031387596C7";
                break;
            case 5:
                i++;
                string = "70105A0847617390010100105F2403201231";
                break;
            case 6:
                i++;
                string = "700A9F690701112233442000";
                break;
            // Reached once i is 7 or more, or negative. Resetting before the recursive call is
            // what keeps this from recursing without end.
            default:
                i = 0;
                string = CLQA0020000();
                break;
        }
        return string;
    }

    
    /**
     * Cycles through seven responses at indexes 0 to 6. The first two strings match CLQA0020000
     * and the third one differs from CLQA0020000's third.
     */
    public static String CLQA0030000() {
        String string;
        switch (i) {
            case 0:
                i++;
                string = "6F31840E325041592E5359532E4444463031A51FBF0C1C611A4F07A0000000031010500C564953412054455354203031870101";
                break;
            case 1:
                i++;
                string = "6F458407A0000000031010A53A500C5649534120544553542030318701019F380C9F66049F02069F37045F2A025F2D046573656E9F1101019F120C50726566204E616D65203031";
                break;
            case 2:
                i++;
                string = "7781B682022020940808010200100102019F3602000357134761739001010010D20121200012339900031F9F1007060111039000009F2608AABBCCDDEEFF11225F3401019F6C0220009F5D060000000100009F4B60435AFBAD0744837117D9FC06B9B5EE1414FB504BAE8F4F768D14A282F650F26C276AA06709C1113819C5523B4D3BAA5C39AE268586E4E55C35BA01E9931E63FD4F5F8D33B24A4B8197C63B0FA0C4042CC1F4EBA55FD7113112C128544D3962269F270140";
                break;
            case 3:
                i++;
                string = "7081B08F0151908190D2AB9FD64DEB30A3A01FC54AE6EF00F8B054A553A17A2AF2E96B8371CAAB9E616EEA73B7C6BB83FE838BCF765629334C85105F5C085516F497CA74399DD305EA4A62CC5663C98E9F5D863D84E153A9B0FE143EA8E9DAD3F6E2DC0D8A97DF26A79ADF81F6F01BA429A8FC26039EF57427272416518CE99D733EEAEA489043C4A5A8F1BB5517BD1A3E35664AF461C7E778921495BE48F2C77F93C83F9FC6BFEB723001F98EE7239F320103";
                break;
            case 4:
                i++;
                string = "70819B9F4681809419A55046D5E474F8DC972925BE236E1F93F8A254EE66F4B57D511CFD9574C0F559004D8684ABAE5B25CC0DBF6F0E7216085BB589534B0024BDC95A4C7636BD98E49B96621661023DAE766F2A8C900CA4C8A265533EBC1FE87AABF7E763E59DC979FB91B1A3E4C6FFED86467C7A5D43E55CC512B0243130FFB7293228FCB6409F47030100019F4A01829F480AB4C604132031387596C7";
                break;
            case 5:
                i++;
                string = "70105A0847617390010100105F2403201231";
                break;
            case 6:
                i++;
                string = "700A9F690701112233442000";
                break;
            // Same wrap rule as the other seven-step sequences: i of 7 or more, or below 0,
            // restarts at the first string.
            default:
                i = 0;
                string = CLQA0030000();
                break;
        }
        return string;
    }
    
    
    /**
     * Three steps, and the third returns null instead of a string. After that step i is 3, so the
     * fourth call after a reset wraps to the first string.
     */
    public static String CLQA0040000() {
        String string;
        switch (i) {
            case 0:
                i++;
                string = "6F31840E325041592E5359532E4444463031A51FBF0C1C611A4F07A0000000031010500C564953412054455354203031870101";
                break;
            case 1:
                i++;
                string = "6F458407A0000000031010A53A500C5649534120544553542030318701019F380C9F66049F02069F37045F2A025F2D046573656E9F1101019F120C50726566204E616D65203031";
                break;
            case 2:
                i++;
                // Null is returned as a value, not thrown, and i still advances. A caller must
                // check for it before treating the result as a String.
                string = null;
                break;
            // Reached once i is 3 or more, or negative. The recursion returns the first string, so
            // a null never appears twice in a row from this method.
            default:
                i = 0;
                string = CLQA0040000();
                break;
        }
        return string;
    }

    
    /**
     * Cycles through three responses at indexes 0 to 2, none of them null. The first two strings
     * match those of CLQA0020000.
     */
    public static String CLQA0050000() {
        String str;
        switch (i) {
            case 0:
                i++;
                str = "6F31840E325041592E5359532E4444463031A51FBF0C1C611A4F07A0000000031010500C564953412054455354203031870101";
                break;
            case 1:
                i++;
                str = "6F458407A0000000031010A53A500C5649534120544553542030318701019F380C9F66049F02069F37045F2A025F2D046573656E9F1101019F120C50726566204E616D65203031";
                break;
            case 2:
                i++;
                // The last string of this sequence. The next call finds i at 3 and goes to
                // default.
                str = "775B820220209F3602000357134761739001010010D20121200012339900031F9F1007060111038000009F2608AABBCCDDEEFF11225F3401019F6C0220009F5D060000000100005F200F46554C4C2F46554E4354494F4E414C9F270100";
                break;
            // Reached once i is 3 or more, or negative. It restarts at the first string with i
            // left at 1.
            default:
                i = 0;
                str = CLQA0050000();
                break;
        }
        return str;
    }
    

    
    /**
     * Has only two responses, so successive calls alternate. With i at 0 it returns the first
     * string, at 1 the second, and at 2 it goes through default back to the first.
     */
    public static String CLQA0060000() {
        String str;
        switch (i) {
            case 0:
                i++;
                str = "6F31840E325041592E5359532E4444463031A51FBF0C1C611A4F07A0000000031010500C564953412054455354203031870101";
                break;
            case 1:
                i++;
                str = "6F458407A0000000031010A53A500C5649534120544553542030318701019F380C9F66049F02069F37045F2A025F2D046573656E9F1101019F120C50726566204E616D65203031";
                break;
            // Because this sequence is the shortest, any position above 1 left by another sequence
            // restarts it here.
            default:
                i = 0;
                str = CLQA0060000();
                break;
        }
        return str;
    }

    
    /**
     * Cycles through seven responses at indexes 0 to 6, and the first two strings match
     * CLQA0020000.
     */
    public static String CLQA0070000() {
        String string;
        switch (i) {
            case 0:
                i++;
                string = "6F31840E325041592E5359532E4444463031A51FBF0C1C611A4F07A0000000031010500C564953412054455354203031870101";
                break;
            case 1:
                i++;
                string = "6F458407A0000000031010A53A500C5649534120544553542030318701019F380C9F66049F02069F37045F2A025F2D046573656E9F1101019F120C50726566204E616D65203031";
                break;
            case 2:
                i++;
                string = "7781B682022020940808010200100102019F3602000357134761739001010010D20121200012339900031F9F1007060111039000009F2608AABBCCDDEEFF11225F3401019F6C0220009F5D060000000100009F4B60B2245F99C488E67D0E55305CDBCFC4A89B22177B8F45EDD24A55BF30A3045AC7DE830B762CE20B81B4664CD3444A8F1AEBDDF00B4A24B631237A72CED83CE42648D8A17135EFBFCF90220AEF674AF19560DFE02425149ED5951CFDD8FC81C4549F270140";
                break;
            case 3:
                i++;
                string = "7081B08F0151908190D2AB9FD64DEB30A3A01FC54AE6EF00F8B054A553A17A2AF2E96B8371CAAB9E616EEA73B7C6BB83FE838BCF765629334C85105F5C085516F497CA74399DD305EA4A62CC5663C98E9F5D863D84E153A9B0FE143EA8E9DAD3F6E2DC0D8A97DF26A79ADF81F6F01BA429A8FC26039EF57427272416518CE99D733EEAEA489043C4A5A8F1BB5517BD1A3E35664AF461C7E778921495BE48F2C77F93C83F9FC6BFEB723001F98EE7239F320103";
                break;
            case 4:
                i++;
                string = "7081BB9F4681809419A55046D5E474F8DC972925BE236E1F93F8A254EE66F4B57D511CFD9574C0F559004D8684ABAE5B25CC0DBF6F0E7216085BB589534B0024BDC95A4C7636BD98E49B96621661023DAE766F2A8C900CA4C8A265533EBC1FE87AABF7E763E59DC979FB91B1A3E4C6FFED86467C7A5D43E55CC512B0243130FFB7293228FCB6409F47030100019F4A01829F480AB4C604132031387596C79F241D5061796D656E744163636F756E745265666572656E6365546573743031";
                break;
            case 5:
                i++;
                string = "70105A0847617390010100105F2403201231";
                break;
            case 6:
                i++;
                string = "700A9F690701112233442000";
                break;
            // Reached once i is 7 or more, or negative. It restarts at the first string.
            default:
                i = 0;
                string = CLQA0070000();
                break;
        }
        return string;
    }

    
    /**
     * Cycles through three responses at indexes 0 to 2, none of them null. The first two strings
     * match CLQA0020000.
     */
    public static String CLQA0080000() {
        String string;
        switch (i) {
            case 0:
                i++;
                string = "6F31840E325041592E5359532E4444463031A51FBF0C1C611A4F07A0000000031010500C564953412054455354203031870101";
                break;
            case 1:
                i++;
                string = "6F458407A0000000031010A53A500C5649534120544553542030318701019F380C9F66049F02069F37045F2A025F2D046573656E9F1101019F120C50726566204E616D65203031";
                break;
            case 2:
                i++;
                string = "775B820220209F3602000357134761739001010010D20121200012339900031F9F100706011103A000009F2608AABBCCDDEEFF11225F3401019F6C02E0809F5D060000000100005F200F46554C4C2F46554E4354494F4E414C9F270180";
                break;
            // Reached once i is 3 or more, or negative. The fourth call after a reset returns the
            // first string again.
            default:
                i = 0;
                string = CLQA0080000();
                break;
        }
        return string;
    }
    

    
    /**
     * Cycles through two responses, so calls alternate like CLQA0060000. The second string differs
     * from the second string used by the other sequences that begin with the same first string.
     */
    public static String CLQA0110000() {
        String string;
        switch (i) {
            case 0:
                i++;
                string = "6F31840E325041592E5359532E4444463031A51FBF0C1C611A4F07A0000000031010500C564953412054455354203031870101";
                break;
            case 1:
                i++;
                string = "6F5D8407A0000000031010A552500C5649534120544553542030319F38279F66049F02069F37045F2A029F03069F1A0295059A039C019F06109F4E149F1B049F22019F5B055F2D046573656E9F1101019F120C50726566204E616D65203031";
                break;
            // Reached once i is 2 or more, or negative. The recursion returns the first string and
            // sets i to 1.
            default:
                i = 0;
                string = CLQA0110000();
                break;
        }
        return string;
    }

    
    /**
     * Cycles through seven responses at indexes 0 to 6, and the first two strings match
     * CLQA0020000.
     */
    public static String CLQA0090000() {
        String string;
        switch (i) {
            case 0:
                i++;
                string = "6F31840E325041592E5359532E4444463031A51FBF0C1C611A4F07A0000000031010500C564953412054455354203031870101";
                break;
            case 1:
                i++;
                string = "6F458407A0000000031010A53A500C5649534120544553542030318701019F380C9F66049F02069F37045F2A025F2D046573656E9F1101019F120C50726566204E616D65203031";
                break;
            case 2:
                i++;
                string = "7781B682022020940808010200100102019F3602000357134761739001010010D02121200012339900031F9F1007060111039000009F2608AABBCCDDEEFF11225F3401019F6C0228009F5D060000000100009F4B60927CAD46525C6BFA38C2BB5CD7E95AE6CB726ADA2688904E837BA0B2CA8BB035C2692EB77E4E6F24B68FC549FEC722C90FA14B9CE4619E1C3A08F16DDA27E05F65317F35F836D3C5935E6791C46205462E3AF8841DD3589B38C5E7E941477F9B9F270140";
                break;
            case 3:
                i++;
                string = "7081B08F0151908190D2AB9FD64DEB30A3A01FC54AE6EF00F8B054A553A17A2AF2E96B8371CAAB9E616EEA73B7C6BB83FE838BCF765629334C85105F5C085516F497CA74399DD305EA4A62CC5663C98E9F5D863D84E153A9B0FE143EA8E9DAD3F6E2DC0D8A97DF26A79ADF81F6F01BA429A8FC26039EF57427272416518CE99D733EEAEA489043C4A5A8F1BB5517BD1A3E35664AF461C7E778921495BE48F2C77F93C83F9FC6BFEB723001F98EE7239F320103";
                break;
            case 4:
                i++;
                string = "70819B9F4681800F06DE204F2410A9ADDF1974ACEE7C8987351BBA314E6A75DEE6CCB2EB9CE431BF851C29A69DEF2EF436C420B973EBCB947F7FD82EA63A649D9ABCC7A5F0E46342D2949E10DA99F3328EA945FFCF6716E77397B870F50D6129C058BDED8F40AC10141173195E8633A0BB867283449C29E3A9A0C614986CD99C1111460B12648B9F47030100019F4A01829F480AB4C604132031387596C7";
                break;
            case 5:
                i++;
                string = "70105A0847617390010100105F2403021231";
                break;
            case 6:
                i++;
                string = "700A9F690701112233442800";
                break;
            // Reached once i is 7 or more, or negative. It restarts at the first string.
            default:
                i = 0;
                string = CLQA0090000();
                break;
        }
        return string;
    }

    
    /**
     * Cycles through seven responses at indexes 0 to 6. The first string matches CLQA0020000, but
     * the second one differs.
     */
    public static String CLQA0100000() {
        String string;
        switch (i) {
            case 0:
                i++;
                string = "6F31840E325041592E5359532E4444463031A51FBF0C1C611A4F07A0000000031010500C564953412054455354203031870101";
                break;
            case 1:
                i++;
                string = "6F4A8407A0000000031010A53F500C5649534120544553542030318701019F38119F66049F02069F37045F2A029F03069C015F2D046573656E9F1101019F120C50726566204E616D65203031";
                break;
            case 2:
                i++;
                string = "7781B682022020940808010200100102019F3602000357134761739001010010D20121200012339900031F9F1007060111039000009F2608AABBCCDDEEFF11225F3401019F6C0224009F5D060000000100009F4B6037B80AF263333F36AAE5B5B3A8F167E2CCDDD1A4DE13E43494010E917BFA7E8E53990302C78A0B7A720E942B581F7DB3CFBC9D45E950BF23E5F41E8ACD53E0F6EC3134A30AA4B30E9D2626FEBA7BB275C11FBA9A69D6A36F3280A9521A347D749F270140";
                break;
            case 3:
                i++;
                string = "7081B08F0151908190D2AB9FD64DEB30A3A01FC54AE6EF00F8B054A553A17A2AF2E96B8371CAAB9E616EEA73B7C6BB83FE838BCF765629334C85105F5C085516F497CA74399DD305EA4A62CC5663C98E9F5D863D84E153A9B0FE143EA8E9DAD3F6E2DC0D8A97DF26A79ADF81F6F01BA429A8FC26039EF57427272416518CE99D733EEAEA489043C4A5A8F1BB5517BD1A3E35664AF461C7E778921495BE48F2C77F93C83F9FC6BFEB723001F98EE7239F320103";
                break;
            case 4:
                i++;
                string = "7081A59F4681809419A55046D5E474F8DC972925BE236E1F93F8A254EE66F4B57D511CFD9574C0F559004D8684ABAE5B25CC0DBF6F0E7216085BB589534B0024BDC95A4C7636BD98E49B96621661023DAE766F2A8C900CA4C8A265533EBC1FE87AABF7E763E59DC979FB91B1A3E4C6FFED86467C7A5D43E55CC512B0243130FFB7293228FCB6409F47030100019F4A01829F480AB4C604132031387596C79F07024C005F28020840";
                break;
            case 5:
                i++;
                string = "70105A0847617390010100105F2403201231";
                break;
            case 6:
                i++;
                string = "700A9F690701112233442400";
                break;
            // Reached once i is 7 or more, or negative. It restarts at the first string.
            default:
                i = 0;
                string = CLQA0100000();
                break;
        }
        return string;
    }

    
    /**
     * Ten steps at indexes 0 to 9, with null at index 7. It is the only method here that writes to
     * the Android log, using its own name as the tag and the error level.
     */
    public static String CLQA0120000() {
        String string;
        // Runs before the switch on every call, including the recursive one. A wrap therefore logs
        // twice: first with the out-of-range value, i=10, then with i=0. The log shows the index
        // about to be served, not the one after the increment.
        Log.e("CLQA0120000", "i="+i);
        switch (i) {
            case 0:
                i++;
                string = "6F31840E325041592E5359532E4444463031A51FBF0C1C611A4F07A0000000031010500C564953412054455354203031870101";
                break;
            case 1:
                i++;
                string = "6F458407A0000000031010A53A500C5649534120544553542030318701019F380C9F66049F02069F37045F2A025F2D046573656E9F1101019F120C50726566204E616D65203031";
                break;
            // Indexes 2 to 6, 8 and 9 all return the same string. Past the second step, repeated
            // calls give identical responses except for the null at index 7.
            case 2:
                i++;
                string = "775B820220209F3602000357134761739001010010D20121200012339900031F9F100706011103A000009F2608AABBCCDDEEFF11225F3401019F6C0220409F5D060000000100005F200F46554C4C2F46554E4354494F4E414C9F270180";
                break;
            case 3:
                i++;
                string = "775B820220209F3602000357134761739001010010D20121200012339900031F9F100706011103A000009F2608AABBCCDDEEFF11225F3401019F6C0220409F5D060000000100005F200F46554C4C2F46554E4354494F4E414C9F270180";
                break;
            case 4:
                i++;
                string = "775B820220209F3602000357134761739001010010D20121200012339900031F9F100706011103A000009F2608AABBCCDDEEFF11225F3401019F6C0220409F5D060000000100005F200F46554C4C2F46554E4354494F4E414C9F270180";
                break;
            case 5:
                i++;
                string = "775B820220209F3602000357134761739001010010D20121200012339900031F9F100706011103A000009F2608AABBCCDDEEFF11225F3401019F6C0220409F5D060000000100005F200F46554C4C2F46554E4354494F4E414C9F270180";
                break;
            case 6:
                i++;
                string = "775B820220209F3602000357134761739001010010D20121200012339900031F9F100706011103A000009F2608AABBCCDDEEFF11225F3401019F6C0220409F5D060000000100005F200F46554C4C2F46554E4354494F4E414C9F270180";
                break;
            case 7:
                i++;
                // The null step. As in CLQA0040000, i still advances, so the next call with i at 8
                // returns the repeated string again.
                string = null;
                break;
            case 8:
                i++;
                string = "775B820220209F3602000357134761739001010010D20121200012339900031F9F100706011103A000009F2608AABBCCDDEEFF11225F3401019F6C0220409F5D060000000100005F200F46554C4C2F46554E4354494F4E414C9F270180";
                break;
            case 9:
                i++;
                string = "775B820220209F3602000357134761739001010010D20121200012339900031F9F100706011103A000009F2608AABBCCDDEEFF11225F3401019F6C0220409F5D060000000100005F200F46554C4C2F46554E4354494F4E414C9F270180";
                break;
            // Reached once i is 10 or more, or negative. The recursive call also passes through
            // the log statement before returning the first string, and leaves i at 1.
            default:
                i = 0;
                string = CLQA0120000();
                break;
        }
        return string;
    }
    
}
