{
  "categories": ["New", "Popular", "Nature", "Sky"],
  "titles": {"New": "Newest", "Popular": "Most Loved", "Nature": "Nature", "Sky": "Sky & Sea", "Green": "Green", "Blue": "Blue", "Gray": "Gray"},
  "colors": ["Green", "Blue", "Gray"],
  "body": ["Sky", "Nature", "New"],
  "backgrounds_to_edit": [{"quote_bgimage": "dawn"}, {"quote_bgimage": "dusk"}, {"quote_bgimage": "dawn"}, {"quote_bgimage": "dusk"}],
  "otd": {
    "{{DAY+1}}": {"notif": "Small steps still move you forward.", "notif_image": "dawn"},
    "{{DAY+2}}": {"notif": "Every sunrise is a fresh start."},
    "{{DAY+3}}": {"notif": "Clouds pass; the sky stays.", "notif_image": "dusk"}
  },
  "otm": {
    "{{DAY+40}}": {"notif": "Quote of the month: Roots first, then branches."},
    "{{DAY+70}}": {"notif": "Quote of the month: Look up now and then."}
  }
}
