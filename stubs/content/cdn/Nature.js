{"Images": [
{"base": "n1", "quote_text": "Small steps still move you forward.", "art": "Ann Lee", "quote_font": "Georgia Italic", "quote_align": "center", "quote_bgcolor": "#2e7d32", "quote_font_color": "#ffffff", "fav": "12", "pub": "2024-05-01", "img": "https://images.example.org/n1.jpg", "src": "https://example.org/photos/n1", "lic": "cc0"},
{"base": "n2", "quote_text": "Slow growth is still growth.", "quote_font": "Baskerville", "quote_align": "bottom", "quote_bgimage": "dawn", "fav": "3", "lic": "ccby", "img": "https://images.example.org/n2.jpg", "src": "https://example.org/photos/n2"},
{"base": "n3", "quote_text": "Plant today what you want to see next year.", "art": "Sam Park", "quote_font": "Helvetica", "quote_align": "topleft", "quote_font_size": "large", "img": "https://images.example.org/n3.jpg", "src": "https://example.org/photos/n3", "lic": "cc0"},
{"base": "n4", "quote_text": "Roots first, then branches.", "art": "Mia Chen", "quote_font": "Copperplate", "quote_bgcolor": "#33691e", "fav": "1250", "img": "https://images.example.org/n4.jpg", "src": "https://example.org/photos/n4", "lic": "cc0"},
{"base": "n5", "quote_text": "A walk outside fixes more than you think.", "img": "https://images.example.org/n5.jpg", "src": "https://example.org/photos/n5", "lic": "cc0"},
{"base": "n6", "quote_text": "Tomorrow's leaf is already on the branch.", "art": "Ann Lee", "quote_font": "Marker Felt Wide", "quote_bgimage": "dusk", "pub": "{{DAY+1}}", "img": "https://images.example.org/n6.jpg", "src": "https://example.org/photos/n6", "lic": "cc0"}
]}
