{"Images": [
{"base": "s6", "quote_text": "Even grey days have light in them.", "art": "Sam Park", "quote_font": "Chalkboard", "quote_bgimage": "dawn", "fav": "7", "img": "https://images.example.org/s6.jpg", "src": "https://example.org/photos/s6", "lic": "cc0"},
{"base": "n6", "quote_text": "Tomorrow's leaf is already on the branch.", "art": "Ann Lee", "quote_font": "Marker Felt Wide", "quote_bgimage": "dusk", "pub": "{{DAY+1}}", "img": "https://images.example.org/n6.jpg", "src": "https://example.org/photos/n6", "lic": "cc0"},
{"base": "s5", "quote_text": "The horizon is wider than any worry.", "art": "Ann Lee", "quote_font_size": "x-large", "img": "https://images.example.org/s5.jpg", "src": "https://example.org/photos/s5", "lic": "cc0"},
{"base": "n5", "quote_text": "A walk outside fixes more than you think.", "img": "https://images.example.org/n5.jpg", "src": "https://example.org/photos/n5", "lic": "cc0"},
{"base": "s4", "quote_text": "Calm seas start with a calm mind.", "quote_font": "Times New Roman", "quote_align": "right", "quote_font_color": "#fff8e1", "quote_bgcolor": "#37474f", "pub": "2024-06-01", "img": "https://images.example.org/s4.jpg", "src": "https://example.org/photos/s4", "lic": "cc0"},
{"base": "n4", "quote_text": "Roots first, then branches.", "art": "Mia Chen", "quote_font": "Copperplate", "quote_bgcolor": "#33691e", "fav": "1250", "img": "https://images.example.org/n4.jpg", "src": "https://example.org/photos/n4", "lic": "cc0"}
]}
