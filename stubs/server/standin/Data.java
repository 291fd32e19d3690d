/*
 * Stand-in for the operator's user database: the accounts and settings that the stand-in back office
 * and visio server share, read from a small text file (stubs/server/data.txt).
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Data {

    static final class Account {
        String kind;
        String login;
        String password;
        String phone;
        String name;
        String folder;
        String email;
        String function;
        String description;
        boolean twilio;
    }

    final List<Account> accounts = new ArrayList<>();
    final Map<String, String> settings = new LinkedHashMap<>();

    static Data load(Path file) throws IOException {
        Data data = new Data();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("setting")) {
                data.settings.put(f[1], f[2]);
            }
            else if (f[0].equals("account")) {
                Account a = new Account();
                a.kind = f[1];
                a.login = f[2];
                a.password = f[3];
                a.phone = f[4];
                a.name = f[5];
                a.folder = f[6];
                a.email = f[7];
                a.function = f[8];
                a.description = f[9];
                a.twilio = f[10].equals("1");
                data.accounts.add(a);
            }
        }
        return data;
    }

    Account byLogin(String login) {
        for (Account a : accounts)
            if (a.login.equals(login))
                return a;
        return null;
    }

    Account byPhone(String phone) {
        for (Account a : accounts)
            if (a.phone.equals(phone))
                return a;
        return null;
    }

    String setting(String key, String def) {
        String v = settings.get(key);
        return v == null ? def : v;
    }
}
