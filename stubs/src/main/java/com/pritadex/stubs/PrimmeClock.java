// Stand-in for a Henry Primme SF clock on TCP, reading the frames PrimmeSF.buildPack writes and
// answering RC, RH, EH, RR, RU, EU and ED (see HenryClock) with the status codes PrimmeSF.getError reads:
// 21 without users, 28 without records, 10 for other commands, 12 for bad parameters.
// Start: PrimmeClock <port|0> [pis...]   (each pis: a user with one punch)
package com.pritadex.stubs;

import java.io.IOException;
import java.text.ParseException;

public class PrimmeClock extends HenryClock {

    public PrimmeClock(int port, String... pis) throws IOException {
        super(port, pis);
        info.put("NR_FAB", String.format("%017d", getPort()));
        info.put("LEITOR_CARTAO", "1");
        info.put("LEITOR_BIOMETRIA", "suprema");
        info.put("VERSAO_PRODUTO", "1.0");
        info.put("VERSAO_PROTOCOLO", "1");
        info.put("MODELO", "Primme SF");
    }

    public static void main(String[] args) throws IOException {
        PrimmeClock c = new PrimmeClock(Integer.parseInt(args[0]),
            java.util.Arrays.copyOfRange(args, 1, args.length));
        System.out.println("PrimmeClock listening on 127.0.0.1:" + c.getPort());
        c.run();
    }

    @Override
    protected synchronized String answer(String cmd, String data, int[] err, String[] key) throws ParseException {
        if (cmd.equals("RU") && users.isEmpty() || cmd.equals("RR") && afd.isEmpty()) {
            err[0] = cmd.equals("RU") ? NO_USERS : NO_EVENTS;
            return null;
        }
        return super.answer(cmd, data, err, key);
    }
}
