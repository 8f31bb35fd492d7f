package com.pritadex.desktop

fun main() {
  // The top-level args always has ten entries, so this exit is only reached if args is emptied
  // first.
  if (args.size == 0)
  {
      System.err.println("Uso:");
      System.err.println("\t$ java Scanner -\n");
      System.exit(1);
  }
  val biodesk = Biodesk(args)
  biodesk.run()
}
