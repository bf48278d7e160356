CREATE INDEX IF NOT EXISTS idx_drug_search_word ON drug_search (searchWord);
CREATE INDEX IF NOT EXISTS idx_drug_inn ON drug (innComponentId);
CREATE INDEX IF NOT EXISTS idx_drug_cate1 ON drug (cateId1);
CREATE INDEX IF NOT EXISTS idx_category_sup ON category (supId);
