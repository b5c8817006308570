/*
 * Game data grouped into categories of pins, with lookups of a pin or category by id. It also
 * keeps a cached set of impact colors drawn from every pin's yearly stats. The lookups and the
 * color set read the top-level categories list, not the one inside response.
 */
package com.lanretro.joulebug.data;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public class NewGameData implements Serializable{
        /**
         * Null until getImpactColors first runs, then cached.
         */
        private HashSet<Integer> impactColors;

        public ArrayList<CategoryData> categories;

        public GameDataResponse response;
        public NewGameData() {
            this.categories = new ArrayList<>();
            this.response = new GameDataResponse();
        }

        /**
         * Built once and cached, so later calls return the same set even if categories change or a
         * different context is passed. Null lists are skipped at each level, and the set keeps
         * each distinct color once. getImpactColorForType may rewrite a stat's themeColor by
         * adding "#".
         */
        public HashSet<Integer> getImpactColors(Context context) {
            if (this.impactColors == null) {
                this.impactColors = new HashSet<>();
                if (this.categories != null) {
                    for (CategoryData categoryData : categories) {
                        ArrayList<Pin> pins = categoryData.pins;
                        if (pins != null) {
                            for (Pin p : pins) {
                                if (p.yearlyImpactStats != null) {
                                    ArrayList<ImpactStatType> impactStatTypes = p.yearlyImpactStats.impactStatTypes;
                                    if (impactStatTypes != null) {
                                        for (ImpactStatType impactStatType : impactStatTypes) {
                                            impactColors.add(impactStatType.getImpactColorForType(context));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return this.impactColors;
        }

        /**
         * Unlike getImpactColors, this assumes each category's pins list and each pin id are
         * non-null. It returns the first match, or null.
         */
        public Pin getPinFromId(String pinId) {
            if (!this.categories.isEmpty()) {
                for (CategoryData cat : this.categories) {
                    for (Pin pin : cat.pins) {
                        if (pin.id.equals(pinId)) {
                            return pin;
                        }
                    }
                }
            }

            return null;
        }

        public CategoryData getCategoryDataByID(String id) {
            if (!this.categories.isEmpty()) {
                for (CategoryData cat : this.categories) {
                    if (cat.id.equals(id)) {
                        return cat;
                    }
                }
            }
            return null;
        }

        public class GameDataResponse implements Serializable {
            public ArrayList<CategoryData> categories;

            public GameDataResponse() {
                this.categories = new ArrayList<>();
            }
        }

    }
