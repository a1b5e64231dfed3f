/*
 * Declares only constants: 405 int fields, INDEX_0 to INDEX_404, hold small positions from 0 to
 * 73, and 143 int arrays, STYLEABLE_0 to STYLEABLE_142, hold large integer ids, two of the arrays
 * being empty. No field refers to another, and nothing here pairs an INDEX with an array, so which
 * position belongs to which array is set only by how callers use them. Every INDEX is a
 * compile-time constant that javac copies into each class that reads it. Each array, by contrast,
 * is one object built when the class initialises and shared by all readers. The class is abstract
 * and has no methods or instance fields, so it is used only through its static members.
 */
package app.attrs;

// Attribute resource ids grouped per styleable, plus the indices used to read them from a TypedArray.
public abstract class StyleableAttrs {
  /**
   * Read as a zero-based slot, an INDEX is valid only against an array longer than its value.
   * INDEX_0 is 4, so it needs at least five entries; read against STYLEABLE_5, which has two, it
   * would throw ArrayIndexOutOfBoundsException. Because the initialiser is a literal, each caller
   * holds its own copy of 4. Editing this value without recompiling those callers leaves them
   * reading the old slot.
   */
  public static final int INDEX_0 = 4;
  public static final int INDEX_1 = 25;
  public static final int INDEX_2 = 9;
  public static final int INDEX_3 = 5;
  /**
   * A value of 0 names the first slot, which exists in every array except STYLEABLE_3 and
   * STYLEABLE_13. Those two have length zero, so even this smallest position is out of range for
   * them.
   */
  public static final int INDEX_4 = 0;
  public static final int INDEX_5 = 23;
  /**
   * Values repeat across names, as 31 comes back at INDEX_52, and the number in a name tells
   * nothing about its value or its array. Position 31 needs at least 32 entries: STYLEABLE_29,
   * with 42, has it, while STYLEABLE_0, with 29, ends at position 28 and does not.
   */
  public static final int INDEX_6 = 31;
  public static final int INDEX_7 = 5;
  public static final int INDEX_8 = 26;
  public static final int INDEX_9 = 10;
  public static final int INDEX_10 = 6;
  public static final int INDEX_11 = 0;
  public static final int INDEX_12 = 1;
  public static final int INDEX_13 = 2;
  public static final int INDEX_14 = 24;
  public static final int INDEX_15 = 32;
  public static final int INDEX_16 = 6;
  public static final int INDEX_17 = 27;
  public static final int INDEX_18 = 11;
  public static final int INDEX_19 = 7;
  public static final int INDEX_20 = 1;
  public static final int INDEX_21 = 2;
  public static final int INDEX_22 = 3;
  public static final int INDEX_23 = 25;
  public static final int INDEX_24 = 33;
  public static final int INDEX_25 = 7;
  public static final int INDEX_26 = 28;
  public static final int INDEX_27 = 12;
  public static final int INDEX_28 = 8;
  public static final int INDEX_29 = 2;
  public static final int INDEX_30 = 3;
  public static final int INDEX_31 = 4;
  public static final int INDEX_32 = 26;
  public static final int INDEX_33 = 34;
  public static final int INDEX_34 = 8;
  public static final int INDEX_35 = 29;
  public static final int INDEX_36 = 19;
  public static final int INDEX_37 = 9;
  public static final int INDEX_38 = 3;
  public static final int INDEX_39 = 4;
  public static final int INDEX_40 = 5;
  /**
   * Position 35 exists only in arrays of 36 or more entries, and just eight qualify: STYLEABLE_18,
   * 29, 38, 39, 41, 66, 101 and 132. For STYLEABLE_101, which has exactly 36, it is the final
   * slot.
   */
  public static final int INDEX_41 = 35;
  public static final int INDEX_42 = 9;
  public static final int INDEX_43 = 30;
  public static final int INDEX_44 = 20;
  public static final int INDEX_45 = 10;
  public static final int INDEX_46 = 4;
  public static final int INDEX_47 = 6;
  public static final int INDEX_48 = 0;
  public static final int INDEX_49 = 36;
  public static final int INDEX_50 = 0;
  public static final int INDEX_51 = 10;
  public static final int INDEX_52 = 31;
  public static final int INDEX_53 = 21;
  public static final int INDEX_54 = 11;
  public static final int INDEX_55 = 6;
  public static final int INDEX_56 = 0;
  public static final int INDEX_57 = 1;
  public static final int INDEX_58 = 37;
  public static final int INDEX_59 = 1;
  public static final int INDEX_60 = 11;
  public static final int INDEX_61 = 32;
  public static final int INDEX_62 = 24;
  public static final int INDEX_63 = 12;
  public static final int INDEX_64 = 7;
  public static final int INDEX_65 = 1;
  public static final int INDEX_66 = 2;
  public static final int INDEX_67 = 38;
  public static final int INDEX_68 = 2;
  public static final int INDEX_69 = 12;
  public static final int INDEX_70 = 33;
  public static final int INDEX_71 = 25;
  public static final int INDEX_72 = 13;
  public static final int INDEX_73 = 8;
  public static final int INDEX_74 = 2;
  public static final int INDEX_75 = 3;
  public static final int INDEX_76 = 39;
  public static final int INDEX_77 = 3;
  public static final int INDEX_78 = 13;
  public static final int INDEX_79 = 34;
  public static final int INDEX_80 = 14;
  public static final int INDEX_81 = 9;
  public static final int INDEX_82 = 3;
  public static final int INDEX_83 = 0;
  public static final int INDEX_84 = 4;
  public static final int INDEX_85 = 40;
  public static final int INDEX_86 = 4;
  public static final int INDEX_87 = 14;
  public static final int INDEX_88 = 35;
  public static final int INDEX_89 = 0;
  public static final int INDEX_90 = 15;
  public static final int INDEX_91 = 10;
  public static final int INDEX_92 = 4;
  public static final int INDEX_93 = 1;
  public static final int INDEX_94 = 5;
  public static final int INDEX_95 = 41;
  public static final int INDEX_96 = 5;
  public static final int INDEX_97 = 15;
  public static final int INDEX_98 = 36;
  public static final int INDEX_99 = 16;
  public static final int INDEX_100 = 5;
  public static final int INDEX_101 = 2;
  public static final int INDEX_102 = 6;
  public static final int INDEX_103 = 42;
  public static final int INDEX_104 = 6;
  public static final int INDEX_105 = 16;
  public static final int INDEX_106 = 37;
  public static final int INDEX_107 = 19;
  public static final int INDEX_108 = 6;
  public static final int INDEX_109 = 3;
  public static final int INDEX_110 = 7;
  public static final int INDEX_111 = 43;
  public static final int INDEX_112 = 7;
  public static final int INDEX_113 = 17;
  public static final int INDEX_114 = 39;
  public static final int INDEX_115 = 20;
  public static final int INDEX_116 = 0;
  public static final int INDEX_117 = 7;
  public static final int INDEX_118 = 4;
  public static final int INDEX_119 = 8;
  public static final int INDEX_120 = 44;
  public static final int INDEX_121 = 8;
  public static final int INDEX_122 = 18;
  public static final int INDEX_123 = 40;
  public static final int INDEX_124 = 21;
  public static final int INDEX_125 = 1;
  public static final int INDEX_126 = 8;
  public static final int INDEX_127 = 5;
  public static final int INDEX_128 = 9;
  public static final int INDEX_129 = 45;
  public static final int INDEX_130 = 9;
  public static final int INDEX_131 = 19;
  public static final int INDEX_132 = 41;
  public static final int INDEX_133 = 0;
  public static final int INDEX_134 = 2;
  public static final int INDEX_135 = 9;
  public static final int INDEX_136 = 6;
  public static final int INDEX_137 = 10;
  public static final int INDEX_138 = 46;
  public static final int INDEX_139 = 10;
  public static final int INDEX_140 = 20;
  public static final int INDEX_141 = 1;
  public static final int INDEX_142 = 0;
  public static final int INDEX_143 = 3;
  public static final int INDEX_144 = 10;
  public static final int INDEX_145 = 7;
  public static final int INDEX_146 = 12;
  public static final int INDEX_147 = 47;
  public static final int INDEX_148 = 11;
  public static final int INDEX_149 = 21;
  public static final int INDEX_150 = 2;
  public static final int INDEX_151 = 1;
  public static final int INDEX_152 = 11;
  public static final int INDEX_153 = 8;
  public static final int INDEX_154 = 14;
  public static final int INDEX_155 = 48;
  public static final int INDEX_156 = 12;
  public static final int INDEX_157 = 23;
  public static final int INDEX_158 = 0;
  public static final int INDEX_159 = 2;
  public static final int INDEX_160 = 0;
  public static final int INDEX_161 = 12;
  public static final int INDEX_162 = 9;
  public static final int INDEX_163 = 49;
  public static final int INDEX_164 = 13;
  public static final int INDEX_165 = 1;
  public static final int INDEX_166 = 3;
  public static final int INDEX_167 = 1;
  public static final int INDEX_168 = 13;
  public static final int INDEX_169 = 0;
  /**
   * From 50 upward only six arrays are long enough to hold the position: STYLEABLE_18, 38, 39, 41,
   * 66 and 132. Every array under STYLEABLE_29's 42 entries falls short.
   */
  public static final int INDEX_170 = 50;
  public static final int INDEX_171 = 14;
  public static final int INDEX_172 = 2;
  public static final int INDEX_173 = 14;
  public static final int INDEX_174 = 51;
  public static final int INDEX_175 = 15;
  public static final int INDEX_176 = 1;
  public static final int INDEX_177 = 0;
  public static final int INDEX_178 = 15;
  public static final int INDEX_179 = 0;
  public static final int INDEX_180 = 52;
  public static final int INDEX_181 = 16;
  public static final int INDEX_182 = 3;
  public static final int INDEX_183 = 0;
  public static final int INDEX_184 = 2;
  public static final int INDEX_185 = 1;
  public static final int INDEX_186 = 1;
  public static final int INDEX_187 = 53;
  public static final int INDEX_188 = 17;
  public static final int INDEX_189 = 1;
  public static final int INDEX_190 = 3;
  public static final int INDEX_191 = 2;
  public static final int INDEX_192 = 54;
  public static final int INDEX_193 = 18;
  public static final int INDEX_194 = 0;
  public static final int INDEX_195 = 4;
  public static final int INDEX_196 = 3;
  public static final int INDEX_197 = 55;
  public static final int INDEX_198 = 19;
  public static final int INDEX_199 = 0;
  public static final int INDEX_200 = 5;
  public static final int INDEX_201 = 0;
  public static final int INDEX_202 = 4;
  public static final int INDEX_203 = 56;
  public static final int INDEX_204 = 20;
  public static final int INDEX_205 = 1;
  public static final int INDEX_206 = 7;
  public static final int INDEX_207 = 1;
  public static final int INDEX_208 = 0;
  public static final int INDEX_209 = 5;
  public static final int INDEX_210 = 57;
  public static final int INDEX_211 = 21;
  public static final int INDEX_212 = 0;
  public static final int INDEX_213 = 2;
  public static final int INDEX_214 = 8;
  public static final int INDEX_215 = 2;
  public static final int INDEX_216 = 6;
  public static final int INDEX_217 = 58;
  public static final int INDEX_218 = 22;
  public static final int INDEX_219 = 1;
  public static final int INDEX_220 = 9;
  public static final int INDEX_221 = 7;
  public static final int INDEX_222 = 59;
  public static final int INDEX_223 = 23;
  public static final int INDEX_224 = 2;
  public static final int INDEX_225 = 10;
  public static final int INDEX_226 = 0;
  public static final int INDEX_227 = 0;
  public static final int INDEX_228 = 8;
  public static final int INDEX_229 = 60;
  public static final int INDEX_230 = 24;
  public static final int INDEX_231 = 3;
  public static final int INDEX_232 = 1;
  public static final int INDEX_233 = 0;
  public static final int INDEX_234 = 1;
  public static final int INDEX_235 = 9;
  public static final int INDEX_236 = 61;
  public static final int INDEX_237 = 25;
  public static final int INDEX_238 = 4;
  public static final int INDEX_239 = 0;
  public static final int INDEX_240 = 2;
  public static final int INDEX_241 = 2;
  public static final int INDEX_242 = 10;
  public static final int INDEX_243 = 64;
  public static final int INDEX_244 = 26;
  public static final int INDEX_245 = 5;
  public static final int INDEX_246 = 1;
  public static final int INDEX_247 = 3;
  public static final int INDEX_248 = 11;
  public static final int INDEX_249 = 65;
  public static final int INDEX_250 = 6;
  public static final int INDEX_251 = 0;
  public static final int INDEX_252 = 2;
  public static final int INDEX_253 = 0;
  public static final int INDEX_254 = 4;
  public static final int INDEX_255 = 12;
  public static final int INDEX_256 = 66;
  public static final int INDEX_257 = 1;
  public static final int INDEX_258 = 7;
  public static final int INDEX_259 = 1;
  public static final int INDEX_260 = 3;
  public static final int INDEX_261 = 1;
  public static final int INDEX_262 = 0;
  public static final int INDEX_263 = 5;
  public static final int INDEX_264 = 13;
  public static final int INDEX_265 = 67;
  public static final int INDEX_266 = 2;
  public static final int INDEX_267 = 8;
  public static final int INDEX_268 = 4;
  public static final int INDEX_269 = 2;
  public static final int INDEX_270 = 6;
  public static final int INDEX_271 = 14;
  public static final int INDEX_272 = 68;
  public static final int INDEX_273 = 3;
  public static final int INDEX_274 = 9;
  public static final int INDEX_275 = 5;
  public static final int INDEX_276 = 7;
  public static final int INDEX_277 = 15;
  public static final int INDEX_278 = 69;
  public static final int INDEX_279 = 0;
  public static final int INDEX_280 = 4;
  public static final int INDEX_281 = 10;
  public static final int INDEX_282 = 6;
  public static final int INDEX_283 = 0;
  public static final int INDEX_284 = 0;
  public static final int INDEX_285 = 8;
  public static final int INDEX_286 = 16;
  public static final int INDEX_287 = 70;
  public static final int INDEX_288 = 1;
  public static final int INDEX_289 = 5;
  public static final int INDEX_290 = 11;
  public static final int INDEX_291 = 7;
  public static final int INDEX_292 = 1;
  public static final int INDEX_293 = 9;
  public static final int INDEX_294 = 17;
  public static final int INDEX_295 = 71;
  public static final int INDEX_296 = 2;
  public static final int INDEX_297 = 6;
  public static final int INDEX_298 = 12;
  public static final int INDEX_299 = 0;
  public static final int INDEX_300 = 8;
  public static final int INDEX_301 = 2;
  public static final int INDEX_302 = 10;
  public static final int INDEX_303 = 18;
  public static final int INDEX_304 = 72;
  public static final int INDEX_305 = 3;
  public static final int INDEX_306 = 7;
  public static final int INDEX_307 = 13;
  public static final int INDEX_308 = 1;
  public static final int INDEX_309 = 9;
  public static final int INDEX_310 = 3;
  public static final int INDEX_311 = 11;
  public static final int INDEX_312 = 19;
  /**
   * 73 is the highest value among all the INDEX fields. STYLEABLE_132 has exactly 74 entries, so
   * position 73 is its last id, 2130969912. Of the other arrays, only STYLEABLE_18, 38, 39, 41 and
   * 66 are long enough to hold it.
   */
  public static final int INDEX_313 = 73;
  public static final int INDEX_314 = 4;
  public static final int INDEX_315 = 8;
  public static final int INDEX_316 = 14;
  public static final int INDEX_317 = 2;
  public static final int INDEX_318 = 4;
  public static final int INDEX_319 = 0;
  public static final int INDEX_320 = 12;
  public static final int INDEX_321 = 20;
  public static final int INDEX_322 = 5;
  public static final int INDEX_323 = 15;
  public static final int INDEX_324 = 3;
  public static final int INDEX_325 = 0;
  public static final int INDEX_326 = 1;
  public static final int INDEX_327 = 13;
  public static final int INDEX_328 = 21;
  public static final int INDEX_329 = 0;
  public static final int INDEX_330 = 6;
  public static final int INDEX_331 = 16;
  public static final int INDEX_332 = 0;
  public static final int INDEX_333 = 4;
  public static final int INDEX_334 = 1;
  public static final int INDEX_335 = 2;
  public static final int INDEX_336 = 14;
  public static final int INDEX_337 = 22;
  public static final int INDEX_338 = 1;
  public static final int INDEX_339 = 7;
  public static final int INDEX_340 = 0;
  public static final int INDEX_341 = 17;
  public static final int INDEX_342 = 1;
  public static final int INDEX_343 = 5;
  public static final int INDEX_344 = 2;
  public static final int INDEX_345 = 3;
  public static final int INDEX_346 = 15;
  public static final int INDEX_347 = 23;
  public static final int INDEX_348 = 2;
  public static final int INDEX_349 = 8;
  public static final int INDEX_350 = 1;
  public static final int INDEX_351 = 18;
  public static final int INDEX_352 = 6;
  public static final int INDEX_353 = 3;
  public static final int INDEX_354 = 4;
  public static final int INDEX_355 = 16;
  public static final int INDEX_356 = 24;
  public static final int INDEX_357 = 2;
  public static final int INDEX_358 = 19;
  public static final int INDEX_359 = 0;
  public static final int INDEX_360 = 4;
  public static final int INDEX_361 = 5;
  public static final int INDEX_362 = 17;
  public static final int INDEX_363 = 25;
  public static final int INDEX_364 = 20;
  public static final int INDEX_365 = 1;
  public static final int INDEX_366 = 0;
  public static final int INDEX_367 = 5;
  public static final int INDEX_368 = 6;
  public static final int INDEX_369 = 18;
  public static final int INDEX_370 = 26;
  public static final int INDEX_371 = 0;
  public static final int INDEX_372 = 0;
  public static final int INDEX_373 = 21;
  public static final int INDEX_374 = 2;
  public static final int INDEX_375 = 1;
  public static final int INDEX_376 = 6;
  public static final int INDEX_377 = 7;
  public static final int INDEX_378 = 19;
  public static final int INDEX_379 = 27;
  public static final int INDEX_380 = 1;
  public static final int INDEX_381 = 1;
  public static final int INDEX_382 = 22;
  public static final int INDEX_383 = 3;
  public static final int INDEX_384 = 2;
  public static final int INDEX_385 = 7;
  public static final int INDEX_386 = 8;
  public static final int INDEX_387 = 20;
  public static final int INDEX_388 = 28;
  public static final int INDEX_389 = 2;
  public static final int INDEX_390 = 2;
  public static final int INDEX_391 = 23;
  public static final int INDEX_392 = 7;
  public static final int INDEX_393 = 3;
  public static final int INDEX_394 = 11;
  public static final int INDEX_395 = 9;
  public static final int INDEX_396 = 21;
  public static final int INDEX_397 = 29;
  public static final int INDEX_398 = 3;
  public static final int INDEX_399 = 24;
  public static final int INDEX_400 = 8;
  public static final int INDEX_401 = 4;
  public static final int INDEX_402 = 12;
  public static final int INDEX_403 = 22;
  /**
   * Position 30 fits arrays of 31 or more entries. STYLEABLE_134 has 30 and ends at position 29,
   * so it is one short, while STYLEABLE_29 and STYLEABLE_101 still have room.
   */
  public static final int INDEX_404 = 30;

  /**
   * final pins only the reference. The entries of this and every other STYLEABLE array can still
   * be written by any code that reaches them, and every reader sees the same object. Each
   * non-empty array lists its ids in ascending order, so adding an id in order shifts every later
   * position by one, and any INDEX used past that point would then land one id early. This array
   * has 29 entries at positions 0 to 28; read with INDEX_0 (4) it gives its fifth id, 2130968928.
   */
  public static final int[] STYLEABLE_0 = {
    2130968671, 2130968678, 2130968679, 2130968927, 2130968928, 2130968929, 2130968930, 2130968931,
    2130968932, 2130968974, 2130969005, 2130969006, 2130969043, 2130969176, 2130969186, 2130969194,
    2130969195, 2130969199, 2130969220, 2130969255, 2130969404, 2130969635, 2130969702, 2130969722,
    2130969723, 2130969903, 2130969907, 2130970052, 2130970066,
  };

  /**
   * A single entry, so position 0 is the only valid one. The same id also opens STYLEABLE_43, 68
   * and 101, but each of those is a separate array object. Comparing them with == is therefore
   * false even where their contents agree.
   */
  public static final int[] STYLEABLE_1 = {
    16842931,
  };

  public static final int[] STYLEABLE_2 = {
    16843071,
  };

  /**
   * An empty initialiser still creates a real array of length 0, not null, so length checks and
   * loops over it work and simply do nothing. It is a separate object from STYLEABLE_13, which is
   * also empty.
   */
  public static final int[] STYLEABLE_3 = {
  };

  /**
   * Positions 0 and 1 hold the same ids as STYLEABLE_0, and the two lists part at position 2. Ids
   * found in both also sit at other slots: 2130969176 is position 3 here but 13 in STYLEABLE_0,
   * and 2130970066 is position 5 here but 28 there.
   */
  public static final int[] STYLEABLE_4 = {
    2130968671, 2130968678, 2130968842, 2130969176, 2130969907, 2130970066,
  };

  public static final int[] STYLEABLE_5 = {
    2130969076, 2130969226,
  };

  /**
   * Ids below 17,000,000 come before those above 2,130,000,000, as ascending order requires. With
   * 8 entries the valid positions run from 0 to 7, and 2130968750 sits at position 1.
   */
  public static final int[] STYLEABLE_6 = {
    16842994, 2130968750, 2130968753, 2130969393, 2130969394, 2130969630, 2130969829, 2130969849,
  };

  /**
   * Holds the same six ids in the same order as STYLEABLE_123. Arrays.equals reports the two as
   * equal while == does not. Writing into one leaves the other unchanged, because each initialiser
   * builds its own array.
   */
  public static final int[] STYLEABLE_7 = {
    16843036, 16843156, 16843157, 16843158, 16843532, 16843533,
  };

  /**
   * 16843161 is position 1 here but position 0 in STYLEABLE_9 and STYLEABLE_124. One id can occupy
   * different slots from array to array, so a position is tied to a specific array, never to an
   * id.
   */
  public static final int[] STYLEABLE_8 = {
    16842960, 16843161,
  };

  public static final int[] STYLEABLE_9 = {
    16843161, 16843849, 16843850, 16843851,
  };

  /**
   * Nine entries, last slot 8. INDEX_2 (9) would be one past the end here, while INDEX_4 (0)
   * through any value up to 8 stay inside.
   */
  public static final int[] STYLEABLE_10 = {
    16842964, 16843919, 16844096, 2130969043, 2130969077, 2130969382, 2130969383, 2130969384,
    2130969893,
  };

  public static final int[] STYLEABLE_11 = {
    2130969884, 2130969885, 2130969889, 2130969890,
  };

  public static final int[] STYLEABLE_12 = {
    2130969376, 2130969377, 2130969378,
  };

  public static final int[] STYLEABLE_13 = {
  };

  public static final int[] STYLEABLE_14 = {
    16843033, 2130969872, 2130970049, 2130970050,
  };

  public static final int[] STYLEABLE_15 = {
    16843074, 2130970042, 2130970043, 2130970044,
  };

  public static final int[] STYLEABLE_16 = {
    16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667,
  };

  /**
   * Shares 2130969150, 2130969159, 2130969960 and 2130970015 with STYLEABLE_130, but at different
   * positions. With 22 entries here, 2130969960 is at position 20; in the 16-entry STYLEABLE_130
   * it is at position 14. One INDEX value cannot reach that id in both arrays.
   */
  public static final int[] STYLEABLE_17 = {
    16842804, 2130968657, 2130968658, 2130968659, 2130968660, 2130968661, 2130969021, 2130969022,
    2130969023, 2130969024, 2130969026, 2130969027, 2130969028, 2130969029, 2130969047, 2130969112,
    2130969150, 2130969159, 2130969286, 2130969386, 2130969960, 2130970015,
  };

  /**
   * With 135 entries this is the longest array, and even the largest INDEX value, 73, fits inside
   * it. Its first two ids are far below the rest, and the others climb from 2130968580 with gaps
   * such as the missing 2130968593. The slot of an id therefore cannot be worked out from the id
   * itself.
   */
  public static final int[] STYLEABLE_18 = {
    16842839, 16842926, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585,
    2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968592, 2130968594,
    2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602,
    2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610,
    2130968611, 2130968612, 2130968619, 2130968625, 2130968626, 2130968627, 2130968628, 2130968655,
    2130968721, 2130968742, 2130968743, 2130968744, 2130968745, 2130968746, 2130968756, 2130968757,
    2130968787, 2130968798, 2130968855, 2130968856, 2130968857, 2130968859, 2130968860, 2130968861,
    2130968862, 2130968887, 2130968889, 2130968911, 2130968942, 2130968996, 2130969001, 2130969002,
    2130969011, 2130969016, 2130969034, 2130969035, 2130969039, 2130969040, 2130969042, 2130969194,
    2130969213, 2130969389, 2130969390, 2130969391, 2130969392, 2130969395, 2130969396, 2130969397,
    2130969398, 2130969399, 2130969400, 2130969401, 2130969402, 2130969403, 2130969667, 2130969668,
    2130969669, 2130969701, 2130969703, 2130969730, 2130969732, 2130969733, 2130969734, 2130969772,
    2130969777, 2130969779, 2130969780, 2130969860, 2130969861, 2130969922, 2130969983, 2130969985,
    2130969986, 2130969987, 2130969989, 2130969990, 2130969991, 2130969992, 2130970003, 2130970004,
    2130970069, 2130970070, 2130970072, 2130970073, 2130970118, 2130970134, 2130970135, 2130970136,
    2130970137, 2130970138, 2130970139, 2130970140, 2130970141, 2130970142, 2130970143,
  };

  /**
   * 27 entries at positions 0 to 26. Read with INDEX_1 (25) it would give 2130970116, and position
   * 26 holds the last id, 2130970117.
   */
  public static final int[] STYLEABLE_19 = {
    2130968653, 2130968672, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968688,
    2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968696,
    2130968697, 2130968698, 2130969196, 2130969197, 2130969285, 2130969558, 2130969563, 2130969644,
    2130969646, 2130970116, 2130970117,
  };

  public static final int[] STYLEABLE_20 = {
    16843065, 2130969183, 2130969221, 2130969574, 2130969818, 2130969820, 2130970082, 2130970085,
    2130970090,
  };

  public static final int[] STYLEABLE_21 = {
    2130968623, 2130968680, 2130969043, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099,
    2130969100, 2130969101, 2130969187, 2130969568, 2130969634, 2130969659, 2130969661, 2130969662,
    2130969744,
  };

  public static final int[] STYLEABLE_22 = {
    16843072, 2130968917, 2130969249, 2130969784, 2130969792,
  };

  /**
   * Its first five ids match STYLEABLE_117 position for position: 16843039, 16843040, 16843840,
   * 2130968680 and 2130968707. Position 5 holds 2130968708 here and 2130968945 there. A position
   * from 0 to 4 reads the same id from either array, but any later one does not.
   */
  public static final int[] STYLEABLE_23 = {
    16843039, 16843040, 16843840, 2130968680, 2130968707, 2130968708, 2130968709, 2130968710,
    2130968711, 2130968713, 2130968714, 2130968715, 2130968716, 2130969169, 2130969505, 2130969506,
    2130969507, 2130969659, 2130969661, 2130969662, 2130969666, 2130969784, 2130969792, 2130969817,
  };

  public static final int[] STYLEABLE_24 = {
    2130968634,
  };

  public static final int[] STYLEABLE_25 = {
    2130969729, 2130969815,
  };

  public static final int[] STYLEABLE_26 = {
    16843071, 16843072, 2130968760, 2130968761, 2130968762, 2130968764, 2130968765, 2130968766,
    2130968933, 2130968934, 2130968936, 2130968937, 2130968939,
  };

  public static final int[] STYLEABLE_27 = {
    2130968768, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773, 2130968774, 2130968775,
    2130968776, 2130968777, 2130968778,
  };

  public static final int[] STYLEABLE_28 = {
    16843016, 2130968784, 2130968785, 2130968786,
  };

  /**
   * 42 entries. Seven ids below 17,000,000 lead, so the first large id, 2130968790, is at position
   * 7. This is the only array between 37 and 73 entries long, so positions 36 to 41 exist here and
   * in the six longer arrays only.
   */
  public static final int[] STYLEABLE_29 = {
    16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968790, 2130968791,
    2130968795, 2130968796, 2130968800, 2130968801, 2130968802, 2130968804, 2130968805, 2130968806,
    2130968807, 2130968808, 2130968809, 2130968810, 2130968815, 2130968816, 2130968817, 2130968819,
    2130968835, 2130968836, 2130968837, 2130968838, 2130968839, 2130968840, 2130968841, 2130969061,
    2130969184, 2130969200, 2130969205, 2130969753, 2130969784, 2130969792, 2130969825, 2130970005,
    2130970020,
  };

  public static final int[] STYLEABLE_30 = {
    2130968789, 2130968811, 2130968812, 2130968813, 2130969781, 2130969850, 2130969852,
  };

  public static final int[] STYLEABLE_31 = {
    2130969222, 2130969224, 2130969225,
  };

  public static final int[] STYLEABLE_32 = {
    2130968831, 2130968834,
  };

  public static final int[] STYLEABLE_33 = {
    2130968832, 2130969536, 2130969782,
  };

  public static final int[] STYLEABLE_34 = {
    2130968846, 2130968847, 2130968848, 2130968940, 2130969079, 2130969080, 2130969081, 2130969082,
    2130969083, 2130969084, 2130969085, 2130969086, 2130969094, 2130969161, 2130969562, 2130969761,
    2130969763, 2130969894, 2130970052, 2130970054, 2130970055, 2130970062, 2130970065, 2130970068,
  };

  public static final int[] STYLEABLE_35 = {
    2130969298, 2130969299,
  };

  public static final int[] STYLEABLE_36 = {
    16843173, 16843551, 16844359, 2130968635, 2130969281,
  };

  public static final int[] STYLEABLE_37 = {
    16843015, 2130968747, 2130968758, 2130968759,
  };

  /**
   * 124 entries. Positions 0 to 12 match STYLEABLE_41 exactly. Position 13 is 16843551 here but
   * 16843189 in STYLEABLE_41, and from there the two long lists drift apart, since each also holds
   * ids the other lacks.
   */
  public static final int[] STYLEABLE_38 = {
    16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
    16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
    16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968639, 2130968642,
    2130968702, 2130968703, 2130968704, 2130968782, 2130968922, 2130968923, 2130969020, 2130969130,
    2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138,
    2130969139, 2130969140, 2130969141, 2130969142, 2130969144, 2130969145, 2130969146, 2130969147,
    2130969148, 2130969172, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305,
    2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313,
    2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321,
    2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329,
    2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337,
    2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345,
    2130969347, 2130969348, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357,
    2130969358, 2130969362, 2130969381, 2130969624, 2130969625, 2130969675, 2130969684, 2130969694,
    2130969724, 2130969725, 2130969726, 2130970093, 2130970095, 2130970097, 2130970123,
  };

  /**
   * Matches STYLEABLE_38 only at position 0, where both hold 16842948. Position 1 is already
   * 16842965 here against 16842960 there, so a position chosen for one of these long lists reads a
   * different id in the other.
   */
  public static final int[] STYLEABLE_39 = {
    16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
    16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
    16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968702, 2130968703, 2130968704,
    2130968782, 2130968823, 2130968824, 2130968825, 2130968826, 2130968827, 2130968919, 2130968922,
    2130968923, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136,
    2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969144, 2130969145,
    2130969146, 2130969147, 2130969148, 2130969172, 2130969290, 2130969300, 2130969301, 2130969302,
    2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310,
    2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318,
    2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326,
    2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334,
    2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342,
    2130969343, 2130969344, 2130969345, 2130969347, 2130969348, 2130969352, 2130969353, 2130969354,
    2130969355, 2130969356, 2130969357, 2130969358, 2130969362, 2130969374, 2130969381,
  };

  public static final int[] STYLEABLE_40 = {
    2130968925, 2130969689,
  };

  public static final int[] STYLEABLE_41 = {
    16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
    16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
    16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
    2130968639, 2130968642, 2130968702, 2130968703, 2130968704, 2130968782, 2130968918, 2130968922,
    2130968923, 2130968994, 2130969020, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134,
    2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142,
    2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969172, 2130969300, 2130969301,
    2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309,
    2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317,
    2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326,
    2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334,
    2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969342, 2130969343,
    2130969344, 2130969345, 2130969347, 2130969348, 2130969352, 2130969353, 2130969354, 2130969355,
    2130969356, 2130969357, 2130969358, 2130969362, 2130969381, 2130969624, 2130969625, 2130969675,
    2130969684, 2130969694, 2130969726, 2130970095, 2130970097,
  };

  public static final int[] STYLEABLE_42 = {
    2130969280, 2130969892,
  };

  public static final int[] STYLEABLE_43 = {
    16842931, 2130969294, 2130969295, 2130969297, 2130969346, 2130969360, 2130969361,
  };

  public static final int[] STYLEABLE_44 = {
    2130968652, 2130968968, 2130968969, 2130968970, 2130968971, 2130968972, 2130968973, 2130968975,
    2130968976, 2130968977, 2130969570,
  };

  public static final int[] STYLEABLE_45 = {
    2130968649, 2130968650, 2130968699, 2130968854, 2130969025, 2130969168, 2130969859, 2130970026,
  };

  public static final int[] STYLEABLE_46 = {
    2130969043,
  };

  public static final int[] STYLEABLE_47 = {
    2130968845, 2130969043, 2130969087, 2130969088, 2130969184, 2130969825, 2130969839,
  };

  public static final int[] STYLEABLE_48 = {
    2130968705, 2130968706,
  };

  public static final int[] STYLEABLE_49 = {
    16842766, 2130968680, 2130968681, 2130968720, 2130968741, 2130968749, 2130968754, 2130969043,
    2130969061, 2130969102, 2130969103, 2130969184, 2130969198, 2130969233, 2130969234, 2130969235,
    2130969236, 2130969237, 2130969238, 2130969560, 2130969719, 2130969753, 2130969784, 2130969792,
    2130969825, 2130970109,
  };

  /**
   * A single id, equal to position 0 of STYLEABLE_48. STYLEABLE_48 adds 2130968706 at position 1,
   * and that position exists only in the two-entry array.
   */
  public static final int[] STYLEABLE_50 = {
    2130968705,
  };

  public static final int[] STYLEABLE_51 = {
    2130969266, 2130969387,
  };

  public static final int[] STYLEABLE_52 = {
    2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157,
  };

  /**
   * Ten entries: five ids below 17,000,000 at positions 0 to 4, then five large ones at positions
   * 5 to 9. The last is 2130970103.
   */
  public static final int[] STYLEABLE_53 = {
    16844082, 16844083, 16844095, 16844143, 16844144, 2130969149, 2130969158, 2130969159, 2130969160,
    2130970103,
  };

  public static final int[] STYLEABLE_54 = {
    16843017, 16843264, 2130969163,
  };

  /**
   * STYLEABLE_56 is this list without its middle id. Position 1 therefore reads 16842960 here but
   * 16842961 there, and position 2 exists only here.
   */
  public static final int[] STYLEABLE_55 = {
    16842755, 16842960, 16842961,
  };

  public static final int[] STYLEABLE_56 = {
    16842755, 16842961,
  };

  public static final int[] STYLEABLE_57 = {
    16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
    16844049, 16844050, 16844051,
  };

  public static final int[] STYLEABLE_58 = {
    16843173, 16844052,
  };

  public static final int[] STYLEABLE_59 = {
    2130968637, 2130968717, 2130968739, 2130968941, 2130968963, 2130969214, 2130969215, 2130969216,
    2130969217, 2130969657, 2130969755, 2130969756, 2130969758, 2130970126,
  };

  public static final int[] STYLEABLE_60 = {
    2130969505, 2130969506, 2130969507, 2130969659, 2130969661, 2130969662, 2130969664, 2130969666,
  };

  public static final int[] STYLEABLE_61 = {
    16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
    16843560, 16843770, 16843840, 2130968967, 2130969165, 2130969624, 2130969626, 2130970093, 2130970095,
    2130970097,
  };

  /**
   * Both this array and STYLEABLE_64 have 21 entries, and positions 0 to 15 match. From position
   * 16 they differ: this array has 2130970128 there while STYLEABLE_64 has 2130970127, and the
   * same one-step offset holds for every slot after it.
   */
  public static final int[] STYLEABLE_62 = {
    16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
    16843840, 2130968967, 2130969165, 2130969624, 2130969626, 2130970095, 2130970097, 2130970128,
    2130970129, 2130970130, 2130970131, 2130970132,
  };

  public static final int[] STYLEABLE_63 = {
    2130968967, 2130969020, 2130969165, 2130969278, 2130969626, 2130969675, 2130969678, 2130969679,
    2130969680, 2130969681, 2130969853, 2130970095,
  };

  public static final int[] STYLEABLE_64 = {
    16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
    16843840, 2130968967, 2130969165, 2130969624, 2130969626, 2130970095, 2130970097, 2130970127,
    2130970128, 2130970129, 2130970130, 2130970131,
  };

  public static final int[] STYLEABLE_65 = {
    2130969165, 2130969626, 2130969627, 2130969628, 2130969647, 2130969649, 2130969650, 2130970100,
    2130970101, 2130970102, 2130970120, 2130970121, 2130970122,
  };

  /**
   * 85 entries. 2130969334 is absent, so position 50 holds 2130969335, not the id one would count
   * to from its neighbours. Its first id, 16842948, is also the first id of STYLEABLE_38, 39 and
   * 41.
   */
  public static final int[] STYLEABLE_66 = {
    16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
    2130968702, 2130968703, 2130968704, 2130968782, 2130968922, 2130968923, 2130969172, 2130969300,
    2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308,
    2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316,
    2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324,
    2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332,
    2130969333, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341,
    2130969342, 2130969343, 2130969344, 2130969345, 2130969347, 2130969348, 2130969352, 2130969353,
    2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969362, 2130969381, 2130969559,
    2130969565, 2130969573, 2130969577,
  };

  public static final int[] STYLEABLE_67 = {
    16842927, 16842948, 16843046, 16843047, 16843048, 2130969006, 2130969014, 2130969566, 2130969824,
  };

  public static final int[] STYLEABLE_68 = {
    16842931, 16842996, 16842997, 16843137,
  };

  public static final int[] STYLEABLE_69 = {
    2130969219, 2130969223,
  };

  public static final int[] STYLEABLE_70 = {
    16843436, 16843437,
  };

  /**
   * Five entries ending in 2130968680. That id appears in more than ten other arrays at varying
   * positions, such as position 3 in STYLEABLE_23 and position 1 in STYLEABLE_49.
   */
  public static final int[] STYLEABLE_71 = {
    2130968673, 2130968674, 2130968675, 2130968676, 2130968680,
  };

  public static final int[] STYLEABLE_72 = {
    2130969508, 2130969509, 2130969510, 2130969511, 2130969512, 2130969513,
  };

  public static final int[] STYLEABLE_73 = {
    16843296, 16843916, 2130969033, 2130969845, 2130969846, 2130969847, 2130969848,
  };

  public static final int[] STYLEABLE_74 = {
    16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968680, 2130968681, 2130968951,
    2130969043, 2130969199, 2130969201, 2130969202, 2130969203, 2130969206, 2130969207, 2130969753,
    2130969784, 2130969792, 2130969895, 2130969896, 2130970067,
  };

  public static final int[] STYLEABLE_75 = {
    16842766, 2130968788, 2130969781, 2130969852,
  };

  public static final int[] STYLEABLE_76 = {
    16843277, 2130968680, 2130968980, 2130968981, 2130968982, 2130968983, 2130969641, 2130969731,
    2130970144, 2130970145, 2130970146,
  };

  public static final int[] STYLEABLE_77 = {
    16843191, 16843192, 16843193, 16843194, 2130969247, 2130969259, 2130969260, 2130969267,
    2130969268, 2130969273,
  };

  public static final int[] STYLEABLE_78 = {
    16843237, 2130968763, 2130968790, 2130968792, 2130968793, 2130968794, 2130968795, 2130969753,
    2130969784, 2130969792, 2130969886, 2130969895, 2130969896,
  };

  public static final int[] STYLEABLE_79 = {
    16843015, 2130968747, 2130968749, 2130968751, 2130968752, 2130968758, 2130968779, 2130968797,
    2130969065, 2130969072, 2130970111,
  };

  public static final int[] STYLEABLE_80 = {
    2130969887, 2130969888,
  };

  public static final int[] STYLEABLE_81 = {
    2130969007, 2130969012, 2130969013, 2130969015, 2130969287,
  };

  public static final int[] STYLEABLE_82 = {
    2130968758, 2130970111,
  };

  /**
   * The same two ids occur, adjacent and in this order, in STYLEABLE_22, 23, 29, 49, 74, 78, 100,
   * 101, 116, 117, 120 and 132. Here they are positions 0 and 1, while in STYLEABLE_132, for
   * example, they fall at positions 62 and 63.
   */
  public static final int[] STYLEABLE_83 = {
    2130969784, 2130969792,
  };

  public static final int[] STYLEABLE_84 = {
    2130970029, 2130970030, 2130970031, 2130970032, 2130970086, 2130970087, 2130970088,
  };

  /**
   * Differs from STYLEABLE_86 only at position 0, 16843958 here against 16842804 there. Positions
   * 1 and 2 read the same ids from both arrays.
   */
  public static final int[] STYLEABLE_85 = {
    16843958, 16844159, 2130969386,
  };

  public static final int[] STYLEABLE_86 = {
    16842804, 16844159, 2130969386,
  };

  public static final int[] STYLEABLE_87 = {
    2130968680, 2130968833, 2130969279,
  };

  public static final int[] STYLEABLE_88 = {
    2130969405, 2130969407, 2130969634, 2130969904, 2130970053,
  };

  public static final int[] STYLEABLE_89 = {
    16842766, 16842960, 16843156, 16843230, 16843231, 16843232,
  };

  /**
   * 23 entries. Thirteen ids below 17,000,000 come first, so 2130968593 is at position 13 and the
   * last id, 2130970075, is at position 22.
   */
  public static final int[] STYLEABLE_90 = {
    16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
    16843235, 16843236, 16843237, 16843375, 2130968593, 2130968613, 2130968615, 2130968636, 2130968926,
    2130969206, 2130969207, 2130969645, 2130969819, 2130970075,
  };

  public static final int[] STYLEABLE_91 = {
    16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969718, 2130969897,
  };

  public static final int[] STYLEABLE_92 = {
    2130969578, 2130969579, 2130969580, 2130969581, 2130969582, 2130969583,
  };

  public static final int[] STYLEABLE_93 = {
    2130968639, 2130968642, 2130969020, 2130969623, 2130969625, 2130969675, 2130969724, 2130969725,
    2130969726, 2130970095,
  };

  public static final int[] STYLEABLE_94 = {
    2130969648, 2130969651,
  };

  public static final int[] STYLEABLE_95 = {
    2130968646, 2130968964, 2130969290, 2130969584, 2130969624, 2130969826,
  };

  public static final int[] STYLEABLE_96 = {
    2130968984, 2130969291,
  };

  public static final int[] STYLEABLE_97 = {
    2130969957, 2130969958, 2130969959,
  };

  public static final int[] STYLEABLE_98 = {
    16843093, 16843097, 16843173, 2130969504, 2130969784,
  };

  public static final int[] STYLEABLE_99 = {
    2130968616, 2130968680, 2130969043, 2130969245, 2130969246, 2130969251, 2130969252, 2130969256,
    2130969257, 2130969258, 2130969270, 2130969271, 2130969272, 2130969273, 2130969284, 2130969567,
  };

  public static final int[] STYLEABLE_100 = {
    2130969175, 2130969254, 2130969569, 2130969659, 2130969664, 2130969666, 2130969784, 2130969792,
  };

  /**
   * 36 entries, positions 0 to 35, with 2130970076 at position 35. Ids 2130969784 and 2130969792
   * sit at positions 29 and 30.
   */
  public static final int[] STYLEABLE_101 = {
    16842931, 16842964, 16842973, 16843039, 2130968723, 2130969012, 2130969013, 2130969031,
    2130969043, 2130969175, 2130969246, 2130969248, 2130969250, 2130969251, 2130969252, 2130969253,
    2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265,
    2130969269, 2130969271, 2130969273, 2130969274, 2130969567, 2130969784, 2130969792, 2130969898,
    2130969899, 2130969900, 2130969901, 2130970076,
  };

  public static final int[] STYLEABLE_102 = {
    2130968830, 2130969955,
  };

  public static final int[] STYLEABLE_103 = {
    2130968654, 2130969017, 2130969018, 2130969019, 2130969385, 2130969555, 2130969564, 2130969629,
    2130969639, 2130969653, 2130969754, 2130969867, 2130969868, 2130969869, 2130969870, 2130969871,
    2130970077, 2130970078, 2130970079,
  };

  public static final int[] STYLEABLE_104 = {
    16843126, 16843465, 2130969656,
  };

  public static final int[] STYLEABLE_105 = {
    2130969883,
  };

  public static final int[] STYLEABLE_106 = {
    16842972, 16843551, 2130969334, 2130969624, 2130970123,
  };

  public static final int[] STYLEABLE_107 = {
    2130969536,
  };

  public static final int[] STYLEABLE_108 = {
    2130969575, 2130970115,
  };

  public static final int[] STYLEABLE_109 = {
    2130969658, 2130969665,
  };

  public static final int[] STYLEABLE_110 = {
    16842948, 16842987, 16842993, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108,
    2130969292, 2130969751, 2130969858, 2130969873,
  };

  public static final int[] STYLEABLE_111 = {
    2130969228,
  };

  public static final int[] STYLEABLE_112 = {
    2130968712,
  };

  public static final int[] STYLEABLE_113 = {
    16842804, 16843087, 16843088, 2130968680, 2130968985, 2130968987, 2130969043, 2130969162,
    2130969185, 2130969634, 2130969895, 2130969896, 2130970051,
  };

  /**
   * 29 entries, the same count as STYLEABLE_0. INDEX_1 (25) and INDEX_14 (24) fall inside it,
   * while INDEX_6 (31) would run past its last slot, 28.
   */
  public static final int[] STYLEABLE_114 = {
    16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968640, 2130968641,
    2130968656, 2130968670, 2130968680, 2130968835, 2130968916, 2130968986, 2130969170, 2130969175,
    2130969185, 2130969208, 2130969289, 2130969727, 2130969728, 2130969769, 2130969770, 2130969771,
    2130969902, 2130969913, 2130970110, 2130970124,
  };

  public static final int[] STYLEABLE_115 = {
    2130968946, 2130968947, 2130968948, 2130968949, 2130968950, 2130968952, 2130968953, 2130968954,
    2130968955, 2130968956,
  };

  public static final int[] STYLEABLE_116 = {
    2130968933, 2130968934, 2130968935, 2130968936, 2130968937, 2130968938, 2130968939, 2130969784,
    2130969792, 2130969895, 2130969896,
  };

  public static final int[] STYLEABLE_117 = {
    16843039, 16843040, 16843840, 2130968680, 2130968707, 2130968945, 2130969784, 2130969792,
  };

  /**
   * 25 entries. Five ids below 17,000,000 fill positions 0 to 4, and the last slot, 24, holds
   * 2130970089.
   */
  public static final int[] STYLEABLE_118 = {
    16842766, 16842788, 16843078, 16843486, 16843487, 2130969173, 2130969174, 2130969282, 2130969283,
    2130969576, 2130970027, 2130970028, 2130970033, 2130970034, 2130970035, 2130970039, 2130970040,
    2130970041, 2130970045, 2130970046, 2130970047, 2130970082, 2130970083, 2130970084, 2130970089,
  };

  public static final int[] STYLEABLE_119 = {
    2130969855, 2130969856, 2130969857,
  };

  public static final int[] STYLEABLE_120 = {
    16843039, 2130968614, 2130968643, 2130968677, 2130968680, 2130968681, 2130969043, 2130969556,
    2130969784, 2130969792,
  };

  public static final int[] STYLEABLE_121 = {
    16842930, 16843126, 16843131, 16843362, 2130969702,
  };

  public static final int[] STYLEABLE_122 = {
    16842960, 2130968924,
  };

  public static final int[] STYLEABLE_123 = {
    16843036, 16843156, 16843157, 16843158, 16843532, 16843533,
  };

  public static final int[] STYLEABLE_124 = {
    16843161,
  };

  public static final int[] STYLEABLE_125 = {
    2130968988,
  };

  /**
   * 14 entries, so only INDEX values 0 to 13 fit. Three ids below 17,000,000 lead, putting
   * 2130969828 at position 3.
   */
  public static final int[] STYLEABLE_126 = {
    16843044, 16843045, 16843074, 2130969828, 2130969866, 2130969918, 2130969919, 2130969923,
    2130970036, 2130970037, 2130970038, 2130970081, 2130970091, 2130970092,
  };

  public static final int[] STYLEABLE_127 = {
    2130970111,
  };

  public static final int[] STYLEABLE_128 = {
    16842754, 16842994, 16843087,
  };

  /**
   * The ids are nearly consecutive but not fully: 2130969948 and 2130969951 are absent. Position
   * 22 therefore holds 2130969949, not 2130969948, and working a position out as id minus the
   * first id would be off by one from there, and by two after the second gap.
   */
  public static final int[] STYLEABLE_129 = {
    2130969926, 2130969927, 2130969928, 2130969929, 2130969930, 2130969931, 2130969932, 2130969933,
    2130969934, 2130969935, 2130969936, 2130969937, 2130969938, 2130969939, 2130969940, 2130969941,
    2130969942, 2130969943, 2130969944, 2130969945, 2130969946, 2130969947, 2130969949, 2130969950,
    2130969952, 2130969953, 2130969954,
  };

  public static final int[] STYLEABLE_130 = {
    16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
    16843108, 16843692, 16844165, 2130969150, 2130969159, 2130969960, 2130970015,
  };

  public static final int[] STYLEABLE_131 = {
    2130970010,
  };

  /**
   * Exactly 74 entries, making 73 its last valid position. Seven small ids lead, so 2130968728 is
   * at position 7, and the pair 2130969784 and 2130969792 lands at positions 62 and 63.
   */
  public static final int[] STYLEABLE_132 = {
    16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968728, 2130968729,
    2130968730, 2130968731, 2130968732, 2130968733, 2130968734, 2130968735, 2130968736, 2130968737,
    2130968738, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962, 2130968965,
    2130968966, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057,
    2130969058, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969073,
    2130969074, 2130969078, 2130969177, 2130969178, 2130969179, 2130969180, 2130969190, 2130969191,
    2130969192, 2130969193, 2130969670, 2130969671, 2130969672, 2130969673, 2130969674, 2130969686,
    2130969687, 2130969688, 2130969715, 2130969716, 2130969717, 2130969784, 2130969792, 2130969876,
    2130969877, 2130969878, 2130969879, 2130969880, 2130969881, 2130969882, 2130969910, 2130969911,
    2130969912,
  };

  public static final int[] STYLEABLE_133 = {
    16842804, 2130969059, 2130969060,
  };

  /**
   * The run 2130968927 to 2130968932 also appears in STYLEABLE_0, at positions 3 to 8 there but 5
   * to 10 here, because two small ids and three others precede it in this list. 30 entries, last
   * slot 29.
   */
  public static final int[] STYLEABLE_134 = {
    16842927, 16843072, 2130968748, 2130968843, 2130968844, 2130968927, 2130968928, 2130968929,
    2130968930, 2130968931, 2130968932, 2130969404, 2130969406, 2130969557, 2130969567, 2130969632,
    2130969633, 2130969702, 2130969903, 2130969905, 2130969906, 2130970052, 2130970056, 2130970057,
    2130970058, 2130970059, 2130970060, 2130970061, 2130970063, 2130970064,
  };

  public static final int[] STYLEABLE_135 = {
    16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968680,
  };

  /**
   * Lists STYLEABLE_61's ids shifted by one, as it starts at 16843552 where STYLEABLE_61 starts at
   * 16843551. 16843770 is therefore position 9 here and 10 there. The lists part fully at position
   * 11, which holds 2130970093 here.
   */
  public static final int[] STYLEABLE_136 = {
    16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
    16843770, 16843840, 2130970093,
  };

  public static final int[] STYLEABLE_137 = {
    16842960, 2130968662, 2130968920, 2130968921, 2130969037, 2130969291, 2130969621, 2130969675,
    2130969874, 2130970094, 2130970096,
  };

  public static final int[] STYLEABLE_138 = {
    2130968924, 2130969740, 2130969741, 2130969742, 2130969743,
  };

  public static final int[] STYLEABLE_139 = {
    16842752, 16842970, 2130969660, 2130969663, 2130970025,
  };

  public static final int[] STYLEABLE_140 = {
    16842964, 2130968680, 2130968681,
  };

  /**
   * A single id, so position 0 is the only valid one. The same id is position 0 of STYLEABLE_38,
   * 39, 41, 66 and 110, and position 1 of STYLEABLE_67.
   */
  public static final int[] STYLEABLE_141 = {
    16842948,
  };

  /**
   * Three entries, positions 0 to 2. 16842994 sits at position 1 here, as it does in
   * STYLEABLE_128, while 16842960 at position 0 here appears at other positions in arrays such as
   * STYLEABLE_38.
   */
  public static final int[] STYLEABLE_142 = {
    16842960, 16842994, 16842995,
  };

}
